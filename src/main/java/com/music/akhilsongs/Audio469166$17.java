package com.music.akhilsongs;

final class Audio469166$17
implements TrackInfoCallback
{
	final Audio469166 owner;
	final AudioItem item;

	Audio469166$17(Audio469166 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		Audio469166.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio469166.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio469166.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
