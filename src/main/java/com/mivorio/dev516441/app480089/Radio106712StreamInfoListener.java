/*
 * Forwards StreamInfoTask2 results for one AudioItem to Radio106712.showStreamInfo and stores the
 * string in lastBadUrl for error codes -3 and -1.
 */
package com.mivorio.dev516441.app480089;

final class Radio106712StreamInfoListener
implements StreamInfoTask2.ResultListener
{
final Radio106712 radio;
final AudioItem item;

Radio106712StreamInfoListener(Radio106712 parent, AudioItem item)
{
this.radio = parent;
this.item = item;
}

@Override
public final void onResult(MediaResult info)
{
Radio106712.showStreamInfo(this.radio, this.item, info);
}

@Override
public final void onError(String streamUrl, int problemTypeId)
{
switch (problemTypeId)
{
// Both labels fall through to the single assignment; any other code matches no case.
case  -3:
case  -1:
this.radio.lastBadUrl = streamUrl;
}
}
}
