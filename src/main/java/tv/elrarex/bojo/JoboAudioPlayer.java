/*
 * Plays one audio source through a MediaPlayer that is created with the object and prepared
 * asynchronously from the constructor, so playback starts by itself once preparation completes.
 * The prepared listener starts playback. The completion listener either rewinds and restarts when
 * repeat was requested or calls Stop. Stop is the teardown path used by callers, by both listeners
 * and by the init error handler: it stops, resets and releases the player and nulls the field,
 * after which the instance cannot play again.
 */
package tv.elrarex.bojo;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class JoboAudioPlayer
{
  /**
   * Volatile so that a null written by Stop is seen by any thread that later calls Stop.
   */
  private volatile MediaPlayer player_ = new MediaPlayer();
  private final boolean repeat_;

  
  public JoboAudioPlayer(String source,boolean repeat)
  {

     repeat_ = repeat;
     init(source, 1.0f, null);
 
  }
  
  public JoboAudioPlayer(String source,boolean repeat,float volume)
  {
    repeat_ = repeat;   
    init(source,volume,null);

  }

  /**
   * Routes output to the given stream type; the 0.0 volume is ignored because init sets a volume
   * only when no stream is given.
   */
  public JoboAudioPlayer(String source,boolean repeat,int stream)
  {
    repeat_ = repeat;     
    init(source,0.0f,stream);

  }
  
  /**
   * Any failure while configuring, such as a bad source, is logged and the player is released
   * through Stop, leaving the object inert.
   */
  private void init(String source,float volume,Integer stream)
  {
    
    try
    {
        player_.setDataSource(source);
        
        // Music is the default stream. A non-null stream replaces it; otherwise the volume is
        // applied to both channels instead, e.g. 1.0 for full level.
        player_.setAudioStreamType(AudioManager.STREAM_MUSIC);
        
        if( stream != null )
          player_.setAudioStreamType(stream);
        else
          player_.setVolume(volume,volume);
        
        player_.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
              public void onPrepared(MediaPlayer mp)
              {
                try
                {
                  if( mp == null )
                    Logger.w("JoboAudioPlayer.setOnPreparedListener.onPrepared : mp is null !");
                  else
                    mp.start();
                }
                catch(Exception e)
                {
                  Stop();
                  Logger.e("JoboAudioPlayer.setOnPreparedListener.onPrepared :",e);
                }
              }
         });
          
         player_.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
         {
                 public void onCompletion(MediaPlayer mp)
                 {
                  try
                  {
                    if( mp == null )
                      Logger.e("JoboAudioPlayer.setOnCompletionListener.onCompletion : mp is null !");
                    else
                    if( repeat_ )
                    {
                      // In repeat mode each completion rewinds to the start and plays again, so
                      // the sound loops until Stop is called.
                      mp.seekTo(0);
                      mp.start();
                    }
                    else
                      Stop();
                  }
                  catch(Exception e)
                  {
                    Stop();
                    Logger.e("JoboAudioPlayer.setOnCompletionListener.onCompletion :",e);
                  }
                 }
         });

         // Returns at once; playback begins in onPrepared.
         player_.prepareAsync();
        
    }
    catch (Exception e)
    {
      Stop();
      Logger.e("JoboAudioPlayer.init :",e);
    }
  }
    

  /**
   * Releases in finally so the native player is freed even if stop or reset throws; the null
   * checks make repeated calls do nothing.
   */
  public void Stop()
  {
      try
      {
          if( player_ == null )
            return;

          if( player_.isPlaying() )
            player_.stop();

          player_.reset();
      }
      catch(Exception ex)
      {
        Logger.e("JoboAudioPlayer.stop :",ex);
      }
      finally
      {
          if( player_ != null )
          {
            player_.release();
            player_= null;
          }
      }
  }
  
}
