/*
 * Plays one sound file through an Android MediaPlayer and forwards the player's buffering,
 * completion, error and prepared events to the game's script callbacks. The file is either an
 * absolute path or a name copied out of packaged resources by getFile(). The static playerMrg list
 * is filled by play() and emptied by close() and onCompletion(), so pauseAll(), stopAll(),
 * stopAllMidi() and resumeAll() reach every started sound at once. The expected order is
 * constructor, play(), then optional pause/resume, then close().
 */
package com.tordetix.android.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.tordetix.android.PipActivity;
import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.ui.VMGame;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class SoundPlayer implements MediaPlayer.OnBufferingUpdateListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener,MediaPlayer.OnPreparedListener {

   
	/**
	 * Holds players that have started and not yet completed or been closed. Every access to it,
	 * including the bulk pause, stop and resume, locks on this vector.
	 */
	public static Vector<SoundPlayer> playerMrg = new Vector<SoundPlayer>();
    /**
     * When true, play() still prepares and starts the player but pauses it at once, leaving it
     * listed so resumeAll() can start it later.
     */
    public static boolean  phoneCalling = false;
    public static boolean screenChangeOff = false;
	public MediaPlayer mediaPlayer;
	File file;
	public SoundPlayer(String fileName) {
		System.out.println("--New SoundPlayerfileName="+fileName);
		File f =null;
		// A leading slash means an absolute path used as is; any other name goes through
		// getFile(), which may return null.
		if(fileName.startsWith("/"))
		{
			f= new File(fileName);
		}
		else
		{
			 f = getFile(fileName);
		}
		file = f;
         
		// Any failure here is only logged. mediaPlayer may then be null; pause(), stop(),
		// resume() and close() check for that, play() throws an IOException, and the other
		// methods do not check.
		try {
			FileInputStream fis = new FileInputStream(f);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
		} catch (Exception e) {
			System.out.println("--New "+e);
		}
	}
	public void play(boolean looping)
			throws IllegalArgumentException, IllegalStateException, IOException 
	{
		if (mediaPlayer == null)
		{
			throw new IOException("sound not loaded");
		}
		// Holding the list lock keeps a concurrent pauseAll() from running between start() and
		// registration, so it either sees this player or runs before it starts.
		synchronized(playerMrg)
		{
			mediaPlayer.setLooping(looping);
			mediaPlayer.prepare();
			mediaPlayer.start();
			System.out.println("----------playerStart-------------");
			if(!playerMrg.contains(this))
			{
				playerMrg.add(this);
			}
			if(phoneCalling)
			{
				mediaPlayer.pause();
			}
		}
	}
	public static void pauseAll()
	{
		synchronized(playerMrg)
		{
			int size = playerMrg.size();
			for(int i =0;i<size;i++)
			{
				playerMrg.elementAt(i).pause();
			}
			System.out.println("----------playerPause-------------:::"+size);
		}
	}
	public static void stopAll()
	{
		synchronized(playerMrg)
		{
			int size = playerMrg.size();
			for(int i =0;i<size;i++)
			{
				playerMrg.elementAt(i).stop();
			}
			System.out.println("----------playerStop all-------------:::"+size);
		}
	}

	public static void stopAllMidi()
	{
		synchronized(playerMrg)
		{
			int size = playerMrg.size();
			for(int i =0;i<size;i++)
			{
				// Only players whose file name ends in "mid" are stopped, such as "theme.mid".
				// file is never null here, because a player with no file gets no MediaPlayer and
				// its play() throws before it is listed.
				if(playerMrg.elementAt(i).file.getName().endsWith("mid"))
				{
					playerMrg.elementAt(i).stop();
				}
			}
			System.out.println("----------playerStop all midi-------------:::"+size);
		}
	}
	
	public static void resumeAll()
	{
		synchronized(playerMrg)
		{
			int size = playerMrg.size();
			for(int i =0;i<size;i++)
			{
				playerMrg.elementAt(i).resume();
			}
			
		}
	}
	/**
	 * Returns the file under PipActivity.baseDir when it exists; otherwise the resource is read
	 * from /AndroidSmall/, /Android/ (model "AndroidNew") or /AndroidLarge/ (any other model) and
	 * written through the activity's private file output.
	 */
	public File getFile(String name) {
		File f = new File(PipActivity.baseDir, name);
		InputStream is = null;
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		if (!f.exists()) {
			try {
				if (GameMain.getUIModel().equals("AndroidSmall")) {
					is = getClass().getResourceAsStream(
							"/AndroidSmall/" + name);
				} else if (GameMain.getUIModel().equals("AndroidNew")) {
					is = getClass().getResourceAsStream("/Android/" + name);
				}else {
					is = getClass().getResourceAsStream("/AndroidLarge/" + name);
				}
				if (is == null) {
					return null;
				}

				f.createNewFile();
				fos = MIDlet.DEFAULT_ACTIVITY.openFileOutput(name,
						MIDlet.DEFAULT_ACTIVITY.MODE_PRIVATE);
				bos = new BufferedOutputStream(fos);
				byte[] buf = new byte[8192];
				int numread = 0;
				while ((numread = is.read(buf)) > 0) {
					bos.write(buf, 0, numread);
					bos.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failed copy makes the method return null, which the constructor turns into a
				// player whose mediaPlayer is null.
				f = null;
			} finally {
				// The streams are closed in one try, so if one close throws, the ones after it are
				// not closed.
				try {
					if (bos != null) {
						bos.close();
					}
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (Exception re) {
					re.printStackTrace();
				}
			}
		}
		return f;
	}
	public void pause() 
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.pause();
		}
	}
	public void stop()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
		}
	}
	
	public void resume() {
		if (mediaPlayer != null)
		{
			mediaPlayer.start();
		}
			
	}
	public boolean isLooping()
	{
		return mediaPlayer.isLooping();
		
	}
	public boolean isPlaying()
	{
		return mediaPlayer.isPlaying();
	}
	public void reset()
	{
		mediaPlayer.reset();
	}
	public void seekTo(int second )
	{
		mediaPlayer.seekTo(second);
		
	}
	public int getCurrentPosition()
	{
		return mediaPlayer.getCurrentPosition();
		
	}

	public int getDuration()
	{
		
		return mediaPlayer.getDuration();
	}
	
	public void setVolume(int volume) {
	}


	/**
	 * The stop, release and removal all happen under the list lock, so a bulk loop never calls a
	 * player that has been released.
	 */
	public void close()
	{
		
		synchronized (playerMrg)
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.stop();
				mediaPlayer.release();
			}
			playerMrg.remove(this);
		}
		
		System.out.println("----------playerClose-------------");
	}

		public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
			notifyVM("OnBufferingUpdate", bufferingProgress,0);
		}

		public void onCompletion(MediaPlayer mp) {
			// a finished sound is no longer started, so resumeAll() must not start it over
			playerMrg.remove(this);
			notifyVM("OnCompletion",0,0);
		}

		public boolean onError(MediaPlayer mp, int what, int extra) {
			notifyVM("OnError",what,extra);
			// Returning true marks the error as handled, so MediaPlayer does not go on to call
			// onCompletion(), and the player stays in playerMrg.
			return true;
		}

		public void onPrepared(MediaPlayer mp) {
			 notifyVM("onPrepared",0,0);
		}
		
	/**
	 * Sends the same event to up to three targets: GameWorld.instance.vm, and the VMs of the games
	 * registered as "game_init" and "ui_update". Each target gets its own handle for this player
	 * from makeTempObject, then callback(name, {handle, arg2, arg3}), under that target's own
	 * lock.
	 */
	public void notifyVM(String notifyFuncName,int arg2,int arg3)
	{
		
		
		if(GameWorld.instance!=null&&GameWorld.instance.vm!=null)
		{
			synchronized (GameWorld.instance.vm)
			{
				int g[] = new int[3];
				g[0] = GameWorld.instance.vm.makeTempObject(this);
				g[1] = arg2;
				g[2] = arg3;
				GameWorld.instance.vm
						.callback(notifyFuncName, g);	
			}	

		}
		VMGame curGame = VMGame.getVMGame("game_init");
		if(curGame != null)
		{
			
			synchronized(curGame.getVM())
			{
				int g[] = new int[3];
				g[0] = curGame.getVM().makeTempObject(this);
				g[1] = arg2;
				g[2] = arg3;
				curGame.getVM()
						.callback(notifyFuncName, g);	
			}

		}
		curGame = VMGame.getVMGame("ui_update");
		if(curGame != null)
		{
			
			synchronized(curGame.getVM())
			{
				int g[] = new int[3];
				g[0] = curGame.getVM().makeTempObject(this);
				g[1] = arg2;
				g[2] = arg3;
				curGame.getVM()
						.callback(notifyFuncName, g);	
			}

		}
	}

}
