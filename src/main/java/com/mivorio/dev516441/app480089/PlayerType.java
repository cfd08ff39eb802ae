package com.mivorio.dev516441.app480089;

/*
 * How podcast tracks are played: streamed (the only kind there is).
 */
public enum PlayerType {
	/**
	 * Stored by name under player_type, so renaming a constant breaks saved values.
	 */
	STREAM
}
