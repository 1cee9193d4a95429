package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602905$19 implements Runnable {
    final Audio602905 audio;

    Audio602905$19(Audio602905 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
