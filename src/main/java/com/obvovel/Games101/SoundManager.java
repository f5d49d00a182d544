/*
 * Plays game audio on Android: short effects go through a SoundPool addressed by indices the
 * caller chooses, and one looping music track goes through a MediaPlayer, both read from zip
 * expansion files. Callers drive it with integer command codes passed to processCommand, and
 * initSounds must run first because it creates the index map, the AudioManager handle and the
 * stream-id table. Between onPause and onResume, commands are queued instead of run, and onResume
 * replays them in arrival order before resuming sounds and music. The flags for game-requested
 * audio locks and for playing music are shared between the commands and the pause handling.
 */
package com.obvovel.Games101;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.HashMap;

public class SoundManager {
	// A command received while paused, replayed on resume
	private class SMResendInfo
	{
		public int iCmd = 0;
		public String strName = null;
		public int iParam = 0;
	}

    /**
     * Caps the SoundPool's concurrent streams and sizes the stream-id table, so sound indices for
     * play and stop must stay below it.
     */
    private final int SM_MAX_STREAMS = 16;

    private Context m_cContext;
    private SoundPool m_cSoundPool;
    /**
     * Maps the caller's sound index (the iParam of loadsound) to the sample id returned by
     * SoundPool.load.
     */
    private HashMap<Integer, Integer> m_cSoundPoolMap; 
    private MediaPlayer m_cMediaPlayer;
    private AudioManager m_cAudioManager;

    private boolean m_bPaused;
    private SMResendInfo[] m_cResend;
    private int m_iResendCount;
    /**
     * Holds the last stream id started for each sound index, with 0 meaning none; replaying an
     * index overwrites the id, so only the newest stream of that index can be stopped later.
     */
    private int[] m_stream_id_holder;
    /**
     * Set by lockaudio, so that onPause and onResume leave a lock the game requested in place.
     */
    private boolean m_sounds_are_paused = false;
    private boolean m_bMusicPlaying = false;
    /**
     * Cleared once audio focus is requested and set again by onPause, so focus is requested at
     * most once per resume.
     */
    private boolean m_bNeedFocus = true;

    public void initSounds(Context cContext) 
    {
        m_cContext = cContext;
        m_cSoundPool = null;
        // The SoundPool itself is created lazily by the first loadsound command.
        m_cSoundPoolMap = new HashMap<Integer, Integer>();
        m_cAudioManager = (AudioManager)m_cContext.getSystemService(Context.AUDIO_SERVICE);
                
        m_bPaused = false;
        m_cResend = new SMResendInfo[SM_MAX_STREAMS];
        for (int i = 0; i < SM_MAX_STREAMS; i++)
        {
        	m_cResend[i] = new SMResendInfo();
        }
        
        m_iResendCount = 0;

        m_stream_id_holder = new int[SM_MAX_STREAMS];
        for (int i = 0; i < SM_MAX_STREAMS; i++)
        {
            m_stream_id_holder[i] = 0;
        }
    }

    public void playSound(int iIndex)
    {
    	if ( iIndex < SM_MAX_STREAMS )
    	{
            float volume = m_cAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);          
            // Loop 0 plays once; an index that was never loaded makes the map return null, and
            // unboxing it throws NullPointerException.
            int iStreamId = m_cSoundPool.play(m_cSoundPoolMap.get(iIndex), volume, volume, 1, 0, 1f);
            m_cSoundPool.setLoop(iStreamId, 0);
            m_stream_id_holder[iIndex] = iStreamId;
    	}
    }

    public void playSoundLooped(int iIndex)
    {
    	if ( iIndex < SM_MAX_STREAMS )
    	{
            float volume = m_cAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);          
    		// Loop -1 repeats until the loop count is changed or the stream is stopped.
    		int iStreamId = m_cSoundPool.play(m_cSoundPoolMap.get(iIndex), volume, volume, 1, -1, 1f);
    		m_stream_id_holder[iIndex] = iStreamId;
    	}
    }

    public void stopSoundLoop(int iIndex)
    {
    	// A zero id means no stream was recorded for this index; setting the loop count to 0 lets
    	// the stream finish its current pass instead of cutting it off.
    	if (( iIndex < SM_MAX_STREAMS ) && ( m_stream_id_holder[iIndex] > 0 ))
    	{
    		m_cSoundPool.setLoop(m_stream_id_holder[iIndex], 0);
    	}
    }
    
    public void processCommand(int iCmd, String strName, int iParam)
    {
		if (m_bPaused == true)
		{
			// The queue starts with SM_MAX_STREAMS (16) slots and doubles when full, so no command
			// before resume is lost.
			if (m_iResendCount == m_cResend.length)
			{
				m_cResend = Arrays.copyOf(m_cResend, m_iResendCount * 2);
				for (int i = m_iResendCount; i < m_cResend.length; i++)
				{
					m_cResend[i] = new SMResendInfo();
				}
			}
			m_cResend[m_iResendCount].iCmd = iCmd;
			m_cResend[m_iResendCount].strName = strName;
			m_cResend[m_iResendCount].iParam = iParam;
			m_iResendCount++;
		}
		else
		{
            // Commands are numeric codes 0 to 9, named in the comment above each case; unknown
            // codes do nothing.
            switch (iCmd)
            {
            //loadmusicstream
            case 0:
            	if ( m_cMediaPlayer == null )
            	{
                	m_cMediaPlayer = new MediaPlayer();
            	}
	            // Music is read from the expansion file, falling back to the patch file
	            try
	            {
	            	// The zip files are opened once and cached in static fields that the sound
	            	// loading below also uses.
	            	if ( HundredRenderer.m_expansion_file == null )
	            	{
	            		HundredRenderer.m_expansion_file = new ZipResourceFile(HundredRenderer.full_exp_name);
	            	}
	            	AssetFileDescriptor afd = HundredRenderer.m_expansion_file.getAssetFileDescriptor("main_exp/"+strName);
	            	if ( afd == null )
	            	{
	            		if ( HundredRenderer.m_patch_file == null )
	            		{
	            			HundredRenderer.m_patch_file = new ZipResourceFile(HundredRenderer.full_patch_name);
	            		}
	            		afd = HundredRenderer.m_patch_file.getAssetFileDescriptor("patch/"+strName);
	            	}
					FileDescriptor fd = afd.getFileDescriptor();
					// Offset and length select the entry's bytes inside the zip file the
					// descriptor points into.
					m_cMediaPlayer.setDataSource(fd, afd.getStartOffset(), afd.getLength());
					afd.close();
		        	m_cMediaPlayer.setLooping(true);
		        	// Preparation is synchronous, so a later playmusicstream can start the player
		        	// directly.
		        	m_cMediaPlayer.prepare();
	            }
	            catch(Exception ex)
	            {
	            	// A missing or unreadable file leaves the music unloaded
	            }
                break;

            //playmusicstream
            case 1:
            	if ( m_cMediaPlayer != null )
            	{
            		if (( m_cAudioManager != null ) && ( m_bNeedFocus == true))
            		{
            			m_bNeedFocus = false;
            			m_cAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            		}
            		m_bMusicPlaying = true;
            		// The flag lets onPause and onResume pause and restart only music that was
            		// actually started.
            		m_cMediaPlayer.start();
            	}
                break;

            //stopmusicstream
            case 2:
            	if ( m_cMediaPlayer != null )
            	{
            		m_cMediaPlayer.stop();
            		m_cMediaPlayer.release();
            		// Nulling the player makes the next loadmusicstream build a fresh one.
            		m_cMediaPlayer = null;
					m_bMusicPlaying = false;
            	}
                break;

            //loadsound
            case 3:
            	if ( m_cSoundPool == null )
            	{
            		m_cSoundPool = new SoundPool(SM_MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
            	}
	            // Sounds are read from the expansion file, falling back to the patch file
	            try
	            {
	            	if ( HundredRenderer.m_expansion_file == null )
	            	{
	            		HundredRenderer.m_expansion_file = new ZipResourceFile(HundredRenderer.full_exp_name);
	            	}
	            	AssetFileDescriptor afd = HundredRenderer.m_expansion_file.getAssetFileDescriptor("main_exp/"+strName);
	            	if ( afd == null )
	            	{
	            		if ( HundredRenderer.m_patch_file == null )
	            		{
	            			HundredRenderer.m_patch_file = new ZipResourceFile(HundredRenderer.full_patch_name);
	            		}
	            		afd = HundredRenderer.m_patch_file.getAssetFileDescriptor("patch/"+strName);
	            	}
	                // For example, loadsound with iParam 3 stores 3 mapped to the returned sample
	                // id, and playsound 3 then plays that sample.
	                m_cSoundPoolMap.put(iParam, m_cSoundPool.load(afd, 1));
	                afd.close();
	            }
	            catch(Exception ex)
	            {
	            	// A missing or unreadable file leaves the sound unloaded
	            }
            	break;

            //playsound
            case 4:
            	try
            	{
            		playSound(iParam);
            	}
            	catch(Exception ex)
            	{
            		// Playing an unloaded sound is ignored
            	}
            	break;

            //deletesoundmusicstreams
            case 5:
            	{
            		// Cleared because the pool is released below, so the next onPause will
            		// autoPause whatever new pool replaces it.
            		m_sounds_are_paused = false;
            		if ( m_cSoundPool != null )
            		{
            			for (int t_iSt = 0; t_iSt < SM_MAX_STREAMS; t_iSt++)
            			{
            				if ( m_stream_id_holder[t_iSt] > 0 )
            				{
            					// Each tracked stream has its loop cleared and is then stopped,
            					// and its slot is reset to 0 so stopSoundLoop ignores it.
            					stopSoundLoop(t_iSt);
            					m_cSoundPool.stop(m_stream_id_holder[t_iSt]);
            					m_stream_id_holder[t_iSt] = 0;
            				}
            			}
            			m_cSoundPool.release();
            			m_cSoundPool = null;
            		}
            		if ( m_cMediaPlayer != null )
            		{
            			m_cMediaPlayer.stop();
            			m_cMediaPlayer.release();
            			m_cMediaPlayer = null;
            		}
            		// After this every index is unloaded until loadsound runs again.
            		m_cSoundPoolMap.clear();
            		m_bMusicPlaying = false;
            	}
            	break;

            //lockaudio
            case 6:
            	{
            		m_sounds_are_paused = true;
            		m_cSoundPool.autoPause();
            	}
            	break;

            //unlockaudio
            case 7:
            	{
            		m_sounds_are_paused = false;
            		m_cSoundPool.autoResume();
            	}
            	break;

            //playsoundlooped
            case 8:
            	playSoundLooped(iParam);
            	break;

            //stopsoundloop
            case 9:
            	stopSoundLoop(iParam);
            	break;
            }
		}
	}

	public void onPause()
	{
        m_bPaused = true;
        m_bNeedFocus = true;

        // When the game has already locked audio, the pool is left as it is, and onResume likewise
        // skips autoResume.
        if ( m_sounds_are_paused == false )
        {
        	if ( m_cSoundPool != null )
        	{
        		m_cSoundPool.autoPause();
        	}
        }
        
        if ( m_bMusicPlaying == true )
        {
        	if ( m_cMediaPlayer != null )
        	{
        		m_cMediaPlayer.pause();
        	}
        }        
    }

    public void onResume() 
    {
        // Focus is requested before the replay, so a queued playmusicstream finds m_bNeedFocus
        // false and does not request it again.
        if (( m_cAudioManager != null ) && ( m_bNeedFocus == true))
        {
            m_bNeedFocus = false;
        	m_cAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    	// The flag must be cleared before the replay; otherwise processCommand would queue every
    	// replayed command again.
    	m_bPaused = false;
		if (m_iResendCount > 0)
		{
			for (int i = 0; i < m_iResendCount; i++)
			{
	            processCommand(m_cResend[i].iCmd, m_cResend[i].strName, m_cResend[i].iParam);
	        }
			// The count resets, but a grown queue keeps its larger size.
			m_iResendCount = 0;
		}

        if ( m_sounds_are_paused == false )
        {
        	if ( m_cSoundPool != null )
        	{
        		m_cSoundPool.autoResume();
        	}
        }
        
        // A stop command replayed above has already cleared the flag, so music that was stopped
        // while paused does not restart.
        if ( m_bMusicPlaying == true )
        {
        	if ( m_cMediaPlayer != null )
        	{
        		m_cMediaPlayer.start();
        	}
        }        
    }
}
