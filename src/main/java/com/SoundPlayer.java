package com;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound at a time through currentPlayer. It reuses four players prepared in the
 * constructor and creates others on demand from .amr resources.
 */
public class SoundPlayer implements PlayerListener{

        //Store a copy of the current player used
        private Player currentPlayer = null,
                                   pieceDropPlayer = null,
                                   themePlayer = null,
                                   pieceMovePlayer = null,
                                   invalidPlayer = null;

        //boolean determining whether audio is enabled
        public boolean enabled = true,
                              playing = false;

        //control used to control volume of current player
        VolumeControl volumeControl;

        String currentName = "";

        /**
         * Constructor for setting up basic players.
         */
        public SoundPlayer(){

                try{
                        pieceDropPlayer = Manager.createPlayer(getClass().getResourceAsStream
                                                ("/piecedrop.amr"),"audio/amr");
                        pieceMovePlayer = Manager.createPlayer(getClass().getResourceAsStream
                                                ("/button.amr"),"audio/amr");
                        themePlayer = Manager.createPlayer(getClass().getResourceAsStream
                                                ("/theme.mid"),"audio/midi");
                        invalidPlayer = Manager.createPlayer(getClass().getResourceAsStream
                                                ("/bleep_05.amr"),"audio/amr");
                    
            // prefetch for faster start up when required
                        pieceDropPlayer.realize();
                        pieceMovePlayer.realize();
                        themePlayer.realize();
                        invalidPlayer.realize();
                        pieceDropPlayer.prefetch();
                        pieceMovePlayer.prefetch();
                        themePlayer.prefetch();
                        invalidPlayer.prefetch();
                        
            }catch (IOException e){
                System.out.println("Error Opening File");
                    }catch (MediaException e){
                            System.err.println("Media exception in start");
                    }
                }

        /**
         * Plays a sound file located in the resources as name.amr.
         * @param name
         * @param loopCount
         */
        public void playSound(String name,int loopCount){
        
        // Names are compared by reference, so the built-in names match only when passed as the
        // same string literals. A repeated name reuses the player and restarts it from the
        // beginning.
        if(name != currentName){//only stop if different sound is being called. if same, will just override its self
        stop();
                // Players made for a single ad-hoc sound are closed when replaced; the four shared
                // ones stay open for reuse.
                if(currentPlayer != null && !isShared(currentPlayer))
                        currentPlayer.close(); // made for its sound alone
                currentPlayer = null;
                currentName = "";
                if(name == "piecedrop"){
                        currentPlayer = pieceDropPlayer;
                }
                else if(name == "piecemove"){
                        currentPlayer = pieceMovePlayer;
                }
                else if(name == "theme"){
                        currentPlayer = themePlayer;
                }
                else if(name == "invalid"){
                        currentPlayer = invalidPlayer;
                }
                else{
                        // Any other name loads "/" + name + ".amr" from the jar; for example,
                        // "win" reads "/win.amr". A new player is made each time the name changes.
                        String fileName = "/" + name +".amr";
                        try{
                                currentPlayer = Manager.createPlayer(getClass().getResourceAsStream(fileName)
                                        ,"audio/amr");
                                currentPlayer.realize();
                        //prefetch for faster start up when required
                                currentPlayer.prefetch();

                        }catch(IOException e){
                                System.out.println("Error Opening File");
                        }catch (MediaException e){
                                System.err.println("Media exception in play");
                        }
                }
                if(name == "theme"){
                        VolumeControl control = (VolumeControl)currentPlayer.getControl("VolumeControl");
                        if(control != null){
                                // The level uses the 0 to 100 scale of VolumeControl. Only the
                                // theme is set; other sounds play at their current level.
                                control.setLevel(80);
                        }
                }
                else{
                        volumeControl = null;
                }
        }
        if(currentPlayer == null)
                return; // no player could be made for this sound
           try{
            if(loopCount != 0){
                // setLoopCount is not allowed on a started player, so the player is stopped first.
                // A loopCount of 0 skips this and keeps the player's previous loop count.
                currentPlayer.stop();
                currentPlayer.setLoopCount(loopCount);
            }
                        currentPlayer.setMediaTime(0); 
                        currentPlayer.start();
                }catch (MediaException e){}

        // The name is recorded only when a player exists, so after a failed load the next call
        // with that name tries again.
        currentName = name;
        playing = true;
        }

        /**
         * Plays the audio stored in the reference name once.
         * @param name
         */
        public void play(String name){
                playSound(name,1);
        }


        /**
         * Plays the audio stored in the reference name looped
         * @param name
         */
        public void playLoop(String name){
                playSound(name,-1); // -1 loops indefinitely
        }

        /**
         * stops the current active player
         */
        public void stop(){
                if(currentPlayer!= null){
                        try{
                                currentPlayer.stop();
                                playing = false;
                        }catch (MediaException e){}
                }
        }

        /**
         * Stops the current Player completely and releases its resources.
         */
        public void release(){
        if (currentPlayer!= null){
            try{
                currentPlayer.stop();
            }catch (MediaException e){}
            // deallocate returns the player to REALIZED. A shared player kept this way is
            // prefetched again by its next start().
            currentPlayer.deallocate();
            if(!isShared(currentPlayer))
                currentPlayer.close(); // the shared players are kept for the next play
        }
        currentPlayer = null;
        currentName = "";
        System.gc();
    }

        /**
         * true for the players made once in the constructor and kept for every play
         */
        private boolean isShared(Player player){
                // This is an identity comparison against the constructor's players, so an ad-hoc
                // player never matches.
                return player == pieceDropPlayer || player == pieceMovePlayer || player == themePlayer || player == invalidPlayer;
        }

        public void playerUpdate(Player player, java.lang.String event, java.lang.Object eventData){
        }
}
