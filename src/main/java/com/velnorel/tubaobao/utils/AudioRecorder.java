/*
 * Records microphone audio as AMR-NB in a 3GP file under the app directory's "temp" folder.
 * startRecord creates the single MediaRecorder only while the field is null, getAmplitude polls
 * it, and stopRecord releases it and clears the field so another recording can start.
 */
package com.velnorel.tubaobao.utils;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class AudioRecorder {

    private MediaRecorder recorder;
    
    
    public AudioRecorder(){  
        
    }
    

    /**
     * stop and reset can throw if recording never really began; the finally block still releases
     * the native recorder, and nulling the field lets startRecord create a fresh one.
     */
    public void stopRecord(){
        if (recorder != null){  
            recorder.setOnErrorListener(null); 
            recorder.setPreviewDisplay(null);
            try{  
                recorder.stop();
                recorder.reset();
            } catch (IllegalStateException e){  
                Log.w("Corvin", "stopRecord", e);  
            } catch (RuntimeException e){  
                Log.w("Corvin", "stopRecord", e);  
            } catch (Exception e){  
                Log.w("Corvin", "stopRecord", e);  
            } finally {
                recorder.release(); 
            }
            recorder = null; 
        }
    }

    public double getAmplitude() {
        // getMaxAmplitude reports the peak since the previous call, so each poll covers only the
        // time since the last; a peak of 5400 returns 2.0.
        return (recorder != null) ? (recorder.getMaxAmplitude())/2700.0 : 0 ;
    }  

    /**
     * Returns true whenever a recorder exists, so a second call while recording returns true
     * without opening a new file; false if storage is unmounted or prepare/start fails.
     */
    public boolean startRecord(String auxFileName){
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) && recorder == null) { // 检查SDcard的状态
            recorder = new MediaRecorder();
            // MediaRecorder requires source, then output format, then encoder, in this order,
            // before the output file and prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置麦克风
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP); // 设置输出格式
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            SdCardHelper.existsOrCreateDir("temp", true);
            recorder.setOutputFile(SdCardHelper.getAppDir() + File.separator + "temp" + File.separator+auxFileName);
            try {
                recorder.prepare();// 准备录制
                recorder.start();// 开始录制 
            } catch (Exception e) {
                e.printStackTrace();
                recorder.release();
                recorder = null;
            }
        }
        return recorder != null;
    }
}
