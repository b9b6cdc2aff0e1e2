package app.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.example.oldmanphone.R;

import java.io.File;

public class PlayStartStore {
    //放音器
    public static MediaPlayer player = null;
    //是否正在放音
    public static boolean playing = false;
    //录音器
    public static MediaRecorder recorder = null;
    //是否正在录音
    public static boolean recording = false;
    //录音开始、结束时间（毫秒）
    public static long startTime = 0;
    public static long stopTime = 0;
    //有声音的读数次数
    public static int tryCount = 0;
    //说话后还允许的静音读数，小于2时录音结束（每次有声音时重置）
    public static int minTries = 0;
    //有声音的音量门槛（最大32767）
    public static final int VOICE_LEVEL = 1500;
    //说话后允许的静音读数（每次100毫秒，约1秒）
    public static final int SILENT_TRIES = 10;
    //显示音量的文本
    public static TextView volumeView = null;
    //音量刷新定时
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                updateVolume(volumeView);
            }
        }
    };

    //依次播放声音，从from开始，遇到0结束
    public static void playSounds(final Context context, final int[] rawIds, final int from) {
        if (player != null) {
            try {
                player.release();
            } catch (IllegalStateException e) {
            }
            player = null;
        }
        playing = false;
        if (from >= rawIds.length || rawIds[from] == 0) {
            return;
        }
        player = MediaPlayer.create(context, rawIds[from]);
        if (player == null) {
            return;
        }
        playing = true;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //播放下一个
                if (player == mp) {
                    playSounds(context, rawIds, from + 1);
                } else {
                    mp.release();
                }
            }
        });
        player.start();
    }

    //数字0-10对应的声音
    public static int digitRaw(int n) {
        switch (n) {
            case 0: return R.raw.num0;
            case 1: return R.raw.num1;
            case 2: return R.raw.num2;
            case 3: return R.raw.num3;
            case 4: return R.raw.num4;
            case 5: return R.raw.num5;
            case 6: return R.raw.num6;
            case 7: return R.raw.num7;
            case 8: return R.raw.num8;
            case 9: return R.raw.num9;
            case 10: return R.raw.num10;
            default: return 0;
        }
    }

    //开始录音（未录音时），读取并显示音量，更新声音计数
    public static void updateVolume(TextView volumeText) {
        volumeView = volumeText;
        if (recorder == null) {
            try {
                new File(AppConfig.voiceDir).mkdirs();
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(AppConfig.voiceDir + "/soundtmp.amr");
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                if (recorder != null) {
                    recorder.release();
                }
                recorder = null;
                recording = false;
                return;
            }
            recording = true;
            startTime = System.currentTimeMillis();
            tryCount = 0;
            minTries = 0;
        }
        int amplitude = 0;
        try {
            amplitude = recorder.getMaxAmplitude();
        } catch (Exception e) {
        }
        if (amplitude > VOICE_LEVEL) {
            //有声音
            tryCount++;
            minTries = SILENT_TRIES;
        } else if (minTries > 0) {
            //说话后静音
            minTries--;
        }
        if (volumeText != null) {
            int level = Math.min(10, amplitude * 10 / 32767);
            StringBuilder bars = new StringBuilder("正在录音\n");
            for (int i = 0; i < level; i++) {
                bars.append('|');
            }
            volumeText.setText(bars.toString());
        }
        handler.removeCallbacks(volumeTask);
        handler.postDelayed(volumeTask, 100);
    }

    //停止录音，录到声音时返回非0
    public static int stopRecording() {
        handler.removeCallbacks(volumeTask);
        volumeView = null;
        int result = tryCount;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                //录音无效
                result = 0;
            }
            recorder.release();
            recorder = null;
        }
        stopTime = System.currentTimeMillis();
        recording = false;
        return result;
    }
}
