/*
 * Plays the stream named by the "url" extra full screen and takes remote control through
 * "zkvideo_ctl" broadcasts, such as those LauncherServer sends. The inner VideoReceiver is
 * registered in onCreate and unregistered in onDestroy. It maps each cmd prefix to resume, status,
 * stop, seek or pause on the shared VideoView. Status replies go out as raw HTTP POSTs to a local
 * port, carrying position, duration and a play-state number. Leaving the foreground stops playback
 * and finishes the activity, so playback never continues in the background.
 */
package com.galvevia.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class VideoPlayer extends Activity {
    VideoView myVideoView;
    String SrcPath;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SrcPath = getIntent().getStringExtra("url");
        setContentView(R.layout.videoview);
        Toast.makeText(VideoPlayer.this,
                "Loading Media....",
                Toast.LENGTH_LONG).show();
        myVideoView = (VideoView) findViewById(R.id.myvideoview);
        myVideoView.setVideoURI(Uri.parse(SrcPath));
        MediaController mc = new MediaController(this);
        // The receiver is registered before playback starts, so commands that arrive at once are
        // handled.
        receiver = new VideoReceiver(this);
        this.registerReceiver(receiver, new IntentFilter("zkvideo_ctl"));
        myVideoView.setMediaController(mc);
        myVideoView.requestFocus();
        myVideoView.start();

    }

    @Override
    public void onPause() {
        // Any interruption ends the session instead of pausing, and a later return starts a new
        // activity.
        super.onPause();
        myVideoView.stopPlayback();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The matching unregister for the registration in onCreate.
        unregisterReceiver(receiver);
        myVideoView.stopPlayback();
        finish();
    }

    private VideoReceiver receiver;

    public class VideoReceiver extends BroadcastReceiver {
        /**
         * The state reported while the view is not playing: 2 at start and after stop, 3 after a
         * successful pause.
         */
        private int status = 2;
        /**
         * Duration in seconds, captured the first time a status request finds the video playing;
         * while it is 0, status replies omit position and duration.
         */
        int dur = 0;

        public VideoReceiver(Activity a) {
            this.activity = a;
            Log.i("ZK", "VideoReceiver created");
        }

        /**
         * Opens a TCP connection with a 3000 ms connect timeout, writes the raw request bytes and
         * closes without reading any reply. It returns true once the bytes are written and false
         * if connecting or writing fails; errors are logged, not thrown.
         */
        private boolean send_http_req(String ip, int port, String info) {
            boolean bRes = false;
            Socket socket = null;
            try {
                socket = new Socket();
                SocketAddress adr = new InetSocketAddress(ip, port);
                socket.connect(adr, 3000);
                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                dos.write(info.getBytes());

                bRes = true;

            } catch (UnknownHostException e) {
                Log.e("send_http_req", "S: Error", e);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bRes;
        }

        private void sendStatus() {
            int retstatus = 2;

            // Example: playing at 95400 ms of a 600000 ms video gives ZK_CUR: 95, ZK_DUR: 600,
            // ZK_STATUS: 1, with integer division truncating the milliseconds.
            if (myVideoView.isPlaying()) {
                retstatus = 1;
                if (dur == 0)
                    dur = myVideoView.getDuration() / 1000;
            } else
                retstatus = status;

            // HTTP/1.0 with no body; the blank line added after Accept ends the headers.
            String sHttpReq = "POST /AVTransport HTTP/1.0\r\n";

            if (dur > 0) {
                sHttpReq += "ZK_CUR: " + (myVideoView.getCurrentPosition() / 1000) + "\r\n";
                sHttpReq += "ZK_DUR: " + dur + "\r\n";
            }

            sHttpReq += "ZK_STATUS: " + retstatus + "\r\n";

            sHttpReq += "Connection: close\r\n";
            sHttpReq += "Accept: */*\r\n\r\n";
            String ip = "127.0.0.1";
            // The status always goes to the local host on port 8123, not back to the requester.
            send_http_req(ip, 8123, sHttpReq);

        }

        @Override
        public void onReceive(Context context, Intent i) {
            Log.i("ZK", "onRecieve() called!");


            if (activity != null) {
                String cmd = i.getStringExtra("cmd");
                Log.i("ZK", "cmd " + cmd);
                // Commands match by prefix and are tested in this order, so the first match wins.
                if (cmd.startsWith("resume")) {
                    Log.i("ZK", "resume now !!");
                    // status is left unchanged, since sendStatus reports 1 whenever the view is
                    // playing.
                    myVideoView.start();
                } else if (cmd.startsWith("status")) {
                    Log.i("ZK", "status request now !!");
                    sendStatus();
                } else if (cmd.startsWith("stop")) {

                    Log.i("ZK", "stop now !!");
                    myVideoView.stopPlayback();
                    status = 2;
                } else if (cmd.startsWith("seek")) {
                    Log.i("ZK", "seek now !!");
                    String str = i.getStringExtra("pos");
                    // pos must be a decimal integer of seconds; it is converted to the
                    // milliseconds seekTo expects.
                    int pos = Integer.valueOf(str);
                    pos *= 1000;

                    int curpos = myVideoView.getCurrentPosition();
                    Log.v("ZK", "Video Seek curr " + curpos + "  pos  " + pos);
                    // The target is compared with the current position so the matching backward or
                    // forward capability is checked; a seek that is not allowed is dropped
                    // silently.
                    if (pos < curpos) {
                        if (myVideoView.canSeekBackward()) {
                            myVideoView.seekTo(pos);
                        }
                    } else if (myVideoView.canSeekForward()) {
                        myVideoView.seekTo(pos);
                    }
                } else if (cmd.startsWith("pause")) {
                    Log.i("ZK", "pause !!");
                    // status becomes 3 only when the pause can really happen.
                    if (myVideoView.canPause()) {
                        status = 3;
                        myVideoView.pause();
                    }
                }

            }
        }

        private Activity activity;
    }

}
