/*
 * Shows one status file as a full-screen page: .jpg and .gif paths load an image with Glide, while
 * .mp4 paths play in a VideoView with play/pause buttons, a progress bar and elapsed/total time
 * labels. The path is kept both in a field and in the fragment arguments, so onAttach can restore
 * it whenever the framework attaches the page. onCreateView wires all the controls. For video it
 * also starts a Timer that posts updateSeekBar to the main thread until onDestroy cancels it.
 * Share, download and delete act on the same path through FileProvider and StatusMgr.
 */
package com.wa.status.saver.videodownload.views;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.wa.status.saver.videodownload.AppUtils;
import com.wa.status.saver.videodownload.MainActivity;
import com.wa.status.saver.videodownload.R;
import com.wa.status.saver.videodownload.data.Report;
import com.wa.status.saver.videodownload.data.StatusMgr;

import java.io.File;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every view field is looked up in onCreateView, so all of them are null until that has run.
 */
public class MediaFragment extends Fragment {
    private ImageView imageView;
    private VideoView videoView;
    private FrameLayout videoAddView;
    private TextView videoLeftTV;
    private TextView videoRightTV;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar videoBar;
    private ImageButton shareButton;
    private ImageButton downloadButton;
    private ImageButton deleteButton;
    /**
     * Exists only for .mp4 pages; created in onCreateView and cancelled and cleared in onDestroy.
     */
    private Timer timer;
    /**
     * Absolute file path of the shown status; its ending picks image or video display and the
     * share MIME type.
     */
    private String statusPath;
    private Context mContext;

    /**
     * The framework rebuilds a page through this constructor; onAttach then takes the context and
     * the path kept in the arguments.
     */
    public MediaFragment() {
    }

    /**
     * MediaPageAdapter builds pages with this constructor. The path also goes into the arguments
     * bundle under "path", so a page rebuilt through the empty constructor still gets it back in
     * onAttach.
     */
    public MediaFragment(Context context, String statusPath) {
        this.mContext = context;
        this.statusPath = statusPath;
        Bundle arguments = new Bundle();
        arguments.putString("path", statusPath);
        setArguments(arguments);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        // requireArguments throws when no bundle was set, so every page needs a "path" argument
        // before it is attached.
        this.statusPath = requireArguments().getString("path");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        final View root = layoutInflater.inflate(R.layout.status_media, viewGroup, false);
        this.imageView = root.findViewById(R.id.id_media_iv);
        this.videoAddView = root.findViewById(R.id.id_media_vv_add);
        this.videoLeftTV = root.findViewById(R.id.id_media_vv_cur_time);
        this.videoBar = root.findViewById(R.id.id_media_vv_bar);
        this.videoRightTV = root.findViewById(R.id.id_media_vv_total_time);
        playButton = root.findViewById(R.id.id_media_vv_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playButtonDidTap(view);
            }
        });
        pauseButton = root.findViewById(R.id.id_media_vv_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseButtonDidTap(view);
            }
        });
        this.videoView = root.findViewById(R.id.id_media_vv);

        shareButton = root.findViewById(R.id.id_share_btn);
        downloadButton = root.findViewById(R.id.id_donwload_btn);
        deleteButton = root.findViewById(R.id.id_delete_btn);

        // Exactly one of download and delete is shown: delete when StatusMgr already lists the
        // path as saved, download otherwise.
        if (StatusMgr.getInstance().didSavedStatusPath(this.statusPath)) {
            downloadButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        }

        // Only these three endings are handled; any other path leaves the views as the layout
        // defines them, with no media loaded.
        if (this.statusPath.endsWith(".jpg")) {
            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
            videoAddView.setVisibility(View.INVISIBLE);
            Glide.with(mContext).load(this.statusPath).into(imageView);
        } else if (this.statusPath.endsWith(".gif")) {
            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
            videoAddView.setVisibility(View.INVISIBLE);
            // GIFs show plain white while loading or on error, and only the source data is kept in
            // Glide's disk cache.
            Glide.with(mContext)
                    .load(this.statusPath)
                    .error(R.color.white)
                    .placeholder(R.color.white)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageView);
        } else if (this.statusPath.endsWith(".mp4")) {
            imageView.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            videoAddView.setVisibility(View.VISIBLE);
            // Playback starts by itself in onPrepared, so pause is the button shown first.
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
            File file = new File(this.statusPath);
            // Glide decodes a frame of the video file as a bitmap into the image view, which stays
            // invisible here.
            Glide.with(mContext).asBitmap().load(Uri.fromFile(file)).into(imageView);

            videoView.setVideoPath(this.statusPath);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    int currentPosition = videoView.getCurrentPosition();
                    int duration = videoView.getDuration();
                    // Progress is a 0–100 percentage of the duration: at 3,000 ms of 12,000 ms it
                    // is 3000 * 100 / 12000 = 25.
                    int progress = currentPosition * 100 / duration;
                    videoBar.setProgress(progress);
                    videoLeftTV.setText(stringForTime(currentPosition));
                    videoRightTV.setText(stringForTime(duration));
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Rewinds to the start and resets the bar, the time label and the buttons, so
                    // a play tap replays from the beginning.
                    videoView.seekTo(0);
                    videoLeftTV.setText("00:00");
                    videoBar.setProgress(0);
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);
                }
            });

            if (this.statusPath.endsWith(".mp4")) {
                // TimerTask runs on the timer's own thread, so each tick is posted to the main
                // thread before touching views. It ticks every 500 ms after a first delay of 500
                // ms, until onDestroy cancels it. A view made again cancels the previous timer.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The tick reaches the main thread through AppUtils.mainActivity, so that
                        // field must be set by the time the timer fires.
                        AppUtils.mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSeekBar();
                            }
                        });
                    }
                }, 500L, 500L);
            }


        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareButtonDidTap(view);
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadButtonDidTap(view);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteButtonDidTap(view);
            }
        });

        return root;
    }

    /**
     * Only .jpg and .mp4 get a MIME type; for .gif or any other ending the type stays empty and no
     * chooser opens. The authority string must match the FileProvider the app declares, or
     * getUriForFile throws.
     */
    public void shareButtonDidTap(View view) {
        Report.report(AppUtils.mainActivity, "share_btn");
        File f = new File(statusPath);
        Uri uri = FileProvider.getUriForFile(AppUtils.mainActivity, "com.wa.status.saver.videodownload.provider", f);
        String type = "";
        if (statusPath.endsWith(".jpg")) {
            type = "image/*";
        } else if (statusPath.endsWith(".mp4")) {
            type = "video/*";
        }
        if (type.length() > 0) {
            ShareCompat.IntentBuilder
                    .from(AppUtils.mainActivity)
                    .setStream(uri)
                    .setType(type)
                    .startChooser();
        }
    }

    /**
     * Marks the path as saved through StatusMgr and swaps to the delete button straight away.
     */
    public void downloadButtonDidTap(View view) {
        StatusMgr.getInstance().saveStatusPath(statusPath);
        downloadButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
    }

    public void deleteButtonDidTap(View view) {
        Report.report(AppUtils.mainActivity, "delete_btn");
        showDeleteDialog();
    }

    /**
     * Deletion runs only from the positive button; Cancel just closes the dialog.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.mainActivity);
        builder.setTitle("DELETE");
        builder.setMessage("Cannot be restored after deletion");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // deleteStatusPaths takes a set, so the one path is wrapped in a single-element
                // HashSet.
                HashSet<String> hashSet = new HashSet<>();
                hashSet.add(statusPath);
                StatusMgr.getInstance().deleteStatusPaths(hashSet);
                deleteButton.setVisibility(View.GONE);
                // Download comes back only while the path is still among MainActivity's recent
                // statuses. The cast requires mContext to be a MainActivity.
                if (((MainActivity)mContext).recentStatusPaths.contains(statusPath)) {
                    downloadButton.setVisibility(View.VISIBLE);
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.show();
    }

    /**
     * Starts a stopped video or pauses a playing one. Either way, pause is the button shown
     * afterwards.
     */
    public void playButtonDidTap(View view) {
        pauseButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        if (this.videoView.isPlaying()) {
            this.videoView.pause();
        } else {
            this.videoView.start();
        }
    }

    /**
     * Pauses a playing video. If nothing is playing, it calls stopPlayback instead. Either way,
     * play is the button shown afterwards.
     */
    public void pauseButtonDidTap(View view) {
        pauseButton.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.VISIBLE);
        if (this.videoView.isPlaying()) {
            this.videoView.pause();
        } else {
            this.videoView.stopPlayback();
        }
    }

    /**
     * Formats milliseconds as mm:ss, or as h:mm:ss from one hour up. For example, 75,500 ms gives
     * 75 s, shown as 01:15. 3,725,000 ms gives 1 h, (3725 / 60) % 60 = 2 min and 5 s, shown as
     * 1:02:05.
     */
    private String stringForTime(int timeMs) {
        StringBuilder mFormatBuilder = new StringBuilder();
        Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        }
        return mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Runs every 500 ms from the timer. While the video is paused or stopped it does nothing, so
     * the bar and the label keep their last values.
     */
    private void updateSeekBar() {
        if (videoView.isPlaying()) {
            int progress = videoView.getCurrentPosition() * 100 / videoView.getDuration();
            videoBar.setProgress(progress);
            videoLeftTV.setText(stringForTime(videoView.getCurrentPosition()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
