package com.music.akhilsongs;

final class Audio469166$16
implements UrlMetadataTask.ResultListener
{
	final Audio469166 owner;
	final AudioItem item;

	Audio469166$16(Audio469166 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(ShoutcastInfo info)
	{
		this.owner.showTrackInfoDialog(this.item, info);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only the texts for codes -3 and -1 are kept.
		if ((code == -3) || (code == -1))
			this.owner.lastStatusHtml = message;
	}
}
