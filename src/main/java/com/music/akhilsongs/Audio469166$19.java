package com.music.akhilsongs;

import android.widget.Toast;

final class Audio469166$19
implements Runnable
{
	final Audio469166 owner;

	Audio469166$19(Audio469166 audio)
	{
		this.owner = audio;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
