package net.mivorio.dev528355.app520497;

final class Audio604163$16 implements ResultLoader.ResultListener
{
	final Audio604163 audio;
	final AudioItem item;

	Audio604163$16(Audio604163 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onMessage(String s, int i)
	{
		// Codes -3 and -1 keep the text as trackInfoError. All other codes are ignored.
		if (i == -3 || i == -1)
		{
			audio.trackInfoError = s;
		}
	}

	@Override
	public final void onResult(LoadResult loadresult)
	{
		Audio604163.access$3100(audio, item, loadresult);
	}
}
