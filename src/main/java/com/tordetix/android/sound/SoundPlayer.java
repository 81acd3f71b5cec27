/*
 * Plays sound files through Android MediaPlayer for game scripts and reports player events back to
 * the script machines. A name starting with "/" is used as a path. Any other name is copied once
 * from bundled resources into app storage, from a folder chosen by UI model. The static players
 * list is locked for iteration. pauseAll, stopAll, resumeAll and releaseAll walk it, and the
 * static paused flag makes play and start pause a newly started player at once. MediaPlayer
 * callbacks go through dispatchEvent to the game state's engine and to the "game_init" and
 * "ui_update" machines when they exist.
 */
package com.tordetix.android.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.tordetix.android.PipActivity;
import com.tordetix.sanguo.GameState;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;

import javax.midp.app.AppContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Wraps one MediaPlayer and forwards its callbacks to the script session. Started players are kept
 * in players, until they complete or are released, so they can be paused, resumed or stopped
 * together.
 */
public class SoundPlayer
implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	/**
	 * Vector methods lock the vector itself, so holding that lock during a loop keeps size and
	 * elements steady, and a remove from a callback waits until the loop ends.
	 */
	public static Vector<SoundPlayer> players = new Vector<SoundPlayer>();
	public static boolean paused = false;
	public static boolean stopped = false;
	/**
	 * The player's music and sound switches, read by the scripts.
	 */
	public static boolean musicEnabled = true;
	public static boolean soundEnabled = true;
	
	
	
	
	
	/**
	 * Stays null when the constructor fails; play and prepare then throw "sound not loaded", and
	 * pause, stop, resume and release skip it.
	 */
	public MediaPlayer player;
	/**
	 * Set only by prepare(); play prepares on its own without setting it.
	 */
	private boolean prepared;
	public SoundPlayer(String fileName) 
	{
		System.out.println("--New SoundPlayer"+"fileName="+fileName);
     	File file = null;
		if(fileName.startsWith("/")){
			 file = new File(fileName);
		}else{
			 file = resolveFile(fileName);
		}
		
		try
		{
			// When resolveFile returns null, the FileInputStream constructor throws, and the catch
			// leaves player null.
			FileInputStream input = new FileInputStream(file);
			player = new MediaPlayer();
	        player.setDataSource(input.getFD());
	        // The music stream makes the media volume settings apply to this sound.
	        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        
	        player.setOnBufferingUpdateListener(this);
	        player.setOnCompletionListener(this);
	        player.setOnErrorListener(this);
	        player.setOnPreparedListener(this);
	        
		}catch(Exception e){
			System.out.println("--New "+e);
		}
	}
	
	
	
	public static void pauseAll(){
		synchronized(players){
			int size = players.size();
			for(int i=0;i<size;++i){
				players.elementAt(i).pause();
			}
			System.out.println("----------playerPause-------------:::"+size);
		}
	}
	public static void stopAll(){
		synchronized(players){
			int size = players.size();
			for(int i=0;i<size;++i){
				players.elementAt(i).stop();
			}
			System.out.println("----------playerStop all-------------:::"+size);

		}
	}
	
	public static void resumeAll(){
		synchronized(players){
			int size = players.size();
			for(int i=0;i<size;++i){
				
				players.elementAt(i).resume();
			}
			
		}
	}

	public static void releaseAll(){
		synchronized(players){
			// release removes its player from the list, so element 0 is taken until the list is
			// empty; stepping an index would skip entries.
			while(!players.isEmpty()){
				players.elementAt(0).release();
			}
		}
	}
	
	// copies the bundled sound resource to app storage on first use
	public File resolveFile( String name)  
    {
    	
        File finalFile = new File(PipActivity.filesDir,name);
        
        // An existing file is returned as it is, so each name is copied only once.
        if(!finalFile.exists()){
        	BufferedOutputStream output = null;
        	FileOutputStream fo = null;
        	InputStream input = null;
            
            try{
                // "AndroidSmall" reads from /AndroidSmall/, "AndroidNew" from /Android/, and any
                // other model from /AndroidLarge/.
                if(SanguoCanvas.getUiModel().equals("AndroidSmall")){
            	    input =  getClass().getResourceAsStream("/AndroidSmall/"+name);
    			}else if(SanguoCanvas.getUiModel().equals("AndroidNew")){
            	    input =  getClass().getResourceAsStream("/Android/"+name);
    			}else{
            	    input =  getClass().getResourceAsStream("/AndroidLarge/"+name);
    			}
                
                if(input!=null){
                    finalFile.createNewFile();
                    fo = AppContext.context.openFileOutput(name,Context.MODE_PRIVATE);
                    output = new BufferedOutputStream(fo);
                    byte buffer[] = new byte[8192];
                    int read = 0;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((read = input.read(buffer)) > 0){
                        output.write(buffer, 0, read);
                        output.flush();
                    }
                    return finalFile;
                } 
            }catch (Exception e) {
                e.printStackTrace();
            }finally{
            	try {
					if(output!=null){
						output.close();
					}
					
					if(fo!=null){
						fo.close();
					}
					
					if(input!=null){
						input.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
            	
            	
            }
        }else{
        	return finalFile;
        }
        
        // Reached when no resource matches the name or the copy threw.
        return null;
    }
	
	public void seekTo(int msec) {
		player.seekTo(msec);
	}
	
	// forwards a player event to the game session and the script engines
	public void dispatchEvent(String name,int arg1,int arg2)
	{
		
		// Each script machine receives the event name with the player's reference, arg1 and
		// arg2, under the machine's lock.
		if(GameState.instance!=null && GameState.instance.vm!=null){
			sendEvent(GameState.instance.vm,name,arg1,arg2);
		}
		
		
		// The machines are looked up by name on each event, so one created later still receives
		// the events.
		GameVm vm=GameVm.getByName("game_init");
		if(vm!=null){
			sendEvent(vm.getEngine(),name,arg1,arg2);
		}
		
		vm=GameVm.getByName("ui_update");
		if(vm!=null){
			sendEvent(vm.getEngine(),name,arg1,arg2);
		}
	}

	private void sendEvent(BeamVm engine,String name,int arg1,int arg2){
		synchronized(engine){
			engine.callExport(name,new int[]{engine.storeObject(this),arg1,arg2});
		}
	}
	
    
	public void play(boolean loop) throws IOException {
		if(player==null){
			throw new IOException("sound not loaded");
		}
		synchronized(players){
			player.setLooping(loop);
			// play prepares synchronously on every call, so the call blocks until the media is
			// ready.
			player.prepare();
			player.start();
			System.out.println("----------playerStart-------------");
			// Added only after a successful start, so a failed prepare leaves the player out of
			// the list; a player played again is listed once.
			if(!players.contains(this)){
				players.add(this);
			}
			// A sound started during a global pause is paused at once, and resumeAll starts it
			// later.
			if(paused){
				player.pause();
			}
		}
	}
	
	public void setLooping(boolean loop) {
		player.setLooping(loop);
	}

	// volume from 0 to 100
	public void setVolume(int volume) {
		// 50 gives 0.5f on both channels and 100 gives 1.0f.
		player.setVolume(volume / 100f, volume / 100f);
	}

	public void prepare() throws IOException {
		if(player==null){
			throw new IOException("sound not loaded");
		}
		player.prepare();
		prepared = true;
	}

	public boolean isPrepared() {
		return prepared;
	}

	// starts a prepared player and keeps it with the others, paused during a global pause
	public void start() {
		synchronized(players){
			// No prepare happens here, so prepare() must have been called first.
			player.start();
			if(!players.contains(this)){
				players.add(this);
			}
			if(paused){
				player.pause();
			}
		}
	}

	public void onProgress(int percent)
	{
		
	}
	
	public void pause() {
		if(player!=null){
			player.pause();
		}
	}
	
	public void stop() {
		if(player!=null){
			player.stop();
		}
	}
	
	public void resume() {
		if(player!=null){
			// On a paused MediaPlayer, start continues from the paused position.
			player.start();
		}
	}
	public boolean isLooping() {
		return player.isLooping();
	}
	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void reset()
	{
		player.reset();
	}
	
	public int getPosition() {
		return player.getCurrentPosition();
	}
	
	public int getDuration() {
		return player.getDuration();
	}
	
	public void release() {
		synchronized(players){
			if(player!=null){
				// The player leaves the list even when it is null, so releaseAll always shrinks
				// the list.
				player.stop();
				player.release();
			}
			players.remove(this);
			
		}
		System.out.println("----------playerClose-------------");
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// arg1 carries the buffered percentage, from 0 to 100.
		dispatchEvent("OnBufferingUpdate",percent,0);
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		// a finished sound is no longer started, so resumeAll must not start it over
		players.remove(this);
		dispatchEvent("OnCompletion",0,0);
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		dispatchEvent("OnError",what,extra);
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// after it.
		return true;
	}
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Unlike the other three events, this name starts with a lower-case letter, and scripts
		// must export it under that exact name.
		dispatchEvent("onPrepared",0,0);
	}
	

}
