package app.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import java.lang.reflect.Field;
import java.util.Locale;

public class SpeechHelper implements TextToSpeech.OnInitListener {
    //定义一个静态的上下文
    public static Context appContext=null;
    //定义TTS变量，文语转换用
    public static TextToSpeech tts=null;

    // 待播放的文本
    public static String sContent="";
    public static float sSpeed=1.0f;     //定义一个默认速度变量

    public boolean stopIfSpeaking() {
        boolean result=false;   //正在播放时停止并返回true
        if (tts==null)
            result=false;
        else if (Build.VERSION.SDK_INT<21) {
            result=false;
        } else if (!(AppConfig.ttsReady)) {
            //如果说话引擎状态不对
            result=false;
        }
        else if (tts.isSpeaking()) {
            tts.stop();
            result=true;
        } else {
            result=false;
        }
        return result;
    }

    //=================初始化文语转换引擎
    public void init(Context appContext, String content, float speed) {
        if (!(appContext==null)) {
            this.appContext=appContext;
        }       //给定空上下文的话，就用静态的上下文
        AppConfig.ttsReady=false;
        if (Build.VERSION.SDK_INT<21)
        {   //api21以下不处理
        } else {
            this.sContent=content;    //保存待播放内容，供onInit使用
            this.sSpeed=speed;
            this.tts=new TextToSpeech(this.appContext, this);//初始化文语转换引擎
        }
    }
    //=================讲话方法
    public void speak(final String content, float speed)
    {
        if (Build.VERSION.SDK_INT<21) {
            return;
            //暂时不考虑api21以下的
        } else if (!(AppConfig.ttsReady)){
            return;
            //文语转换状态不对
        }
        try {
            if ((tts==null)||(!isTtsServiceBound())) {
                init(null,content,speed); //引擎不可用时重新初始化
                return;
            }
            sContent="";    //清空sContent，避免残留值
            if (!TextUtils.isEmpty(content)) {
                tts.setPitch(1.0f);  //首先恒定音调
                if (speed==0)
                    speed=1.0f;    //缺省速度
                tts.setSpeechRate(speed);  //设置播放速度
                stopIfSpeaking();
                final Handler handler=new Handler();
                int stoptime=stopIfSpeaking()?500:1;
                handler.postDelayed(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        tts.speak(content, TextToSpeech.QUEUE_ADD, null, null);
                        handler.removeCallbacks(this);
                    }}, stoptime);  //开始文语转换
                //若正在播放则先停止，延时500毫秒再播放
            }
        } catch (Exception e) {
        }
    }
    //====================引擎初始化完成的回调
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            AppConfig.ttsReady =true;
            int result = tts.setLanguage(Locale. CHINA );
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                AppConfig.ttsReady =false;
                tts.stop();// 停止tts
                tts.shutdown();// 关闭tts
                tts=null;
            } else {// 只有准确的情况下才能读取
                if (!sContent.isEmpty()) {
                    speak(sContent,sSpeed);
                }
            }
        }
    }

    //=============通过反射检查TTS服务连接是否存在===============
    public final boolean isTtsServiceBound() {
        boolean result = true;
        Field[] fields=null;
        if (tts==null)
            return false;
        Class ttsclass=tts.getClass();
        fields=ttsclass.getDeclaredFields();
        if(fields!=null)
        {
            for (int j=0;j< fields.length;j++)
            {
                fields[j].setAccessible(true);
                if (TextUtils.equals("mServiceConnection",fields[j].getName())&&TextUtils.equals("android.speech.tts.TextToSpeech$Connection",fields[j].getType().getName()))
                {
                    try {
                        Object objConnection = fields[j].get(tts);
                        if (objConnection==null)
                            result = false;
                    }catch (Exception e)
                    {

                    }
                }
            }

        }
        return result;
    }
}
