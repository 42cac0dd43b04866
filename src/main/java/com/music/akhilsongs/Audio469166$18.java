package com.music.akhilsongs;

final class Audio469166$18
implements Runnable
{
	final Audio469166 owner;
	final AudioItem item;

	Audio469166$18(Audio469166 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audio469166.access$5300(this.owner);
		Audio469166.access$5500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio469166.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
