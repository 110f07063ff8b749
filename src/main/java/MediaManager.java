/*
 * Loads and holds the game's images and sounds as static state, draws sprite frames cut from
 * shared strip images, and runs a small playback queue for sound effects. init loads sounds and
 * then images. loadImages fills sprites from spriteFileNames, advances GameScreen.loadProgress as
 * it goes, and shows a blocking error form if decoding throws. drawSprite reads five-short rows of
 * spriteTable, and the first entry of each row indexes sprites. playSound parks effect requests in
 * pendingSound and queuedSound; each updateSounds call starts the pending one once the current
 * effect has stopped, and rebuilds finished wav sounds so they can play again.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MediaManager
{
	/**
	 * The form showError puts on screen; each call builds a new one and replaces the reference.
	 */
	public static Form errorForm;
	/**
	 * Marked volatile so the spin loop in showError sees a write made from another thread.
	 */
	public static volatile boolean errorDismissed= false;
	/**
	 * Sounds load first, so the sound arrays already exist if loadImages ends in the blocking
	 * showError.
	 */
	public static void init()
	{
		loadSounds();
		loadImages();
	}

	/**
	 * This releases the sounds and clears the references so the collector can reclaim them. Any
	 * later draw or sound call would then reach null entries until loadSounds and loadImages run
	 * again.
	 */
	public static void releaseMemory()
	{
		// Each slot is released and then nulled, so the Sound objects stop holding their data
		// before System.gc is requested.
		for(int i=0;i<sounds.length;i++)
		{
			sounds[i].release();
			sounds[i]= null;
		}
		for(int i=0;i<sprites.length;i++)
			sprites[i]= null;
		System.gc();
	}

	public static void loadImages()
	{
		try
		{
			byte [] imageData;
			// Java evaluates arguments left to right, so imageData is assigned the new bytes
			// before imageData.length is read in the same call.
			GameScreen.splashImage= Image.createImage(imageData= GameMenu.readResource("mh.png"),0,imageData.length);
			GameScreen.winImage= Image.createImage(imageData= GameMenu.readResource("mos.png"),0,imageData.length);
		}
		catch(Exception e)
		{
		}
		// The two increments around onLoadHook count the splash and win images as two progress
		// steps, whether or not they loaded.
		GameScreen.loadProgress++;
		onLoadHook();
		GameScreen.loadProgress++;
		// The array has one slot per file name, so a sprite index equals its position in
		// spriteFileNames. A slot stays null when its data is missing or the file is skipped.
		sprites= new Image[spriteFileNames.length];
		try
		{
			// Each name adds exactly 2 to loadProgress, whether loaded or skipped, so a full run
			// over the 78 names adds 156, or 158 with the two earlier steps.
			for(int i=0;i<spriteFileNames.length;i++)
			{
				// Names starting with '*' are optional and skipped on the Nokia 3650/7650
				if(spriteFileNames[i].charAt(0)=='*')
				{
					// compareTo returning 0 means the strings are equal, so only those two exact
					// platform strings skip the optional images.
					if((GameCanvas.platform.compareTo("Nokia3650")==0)||(GameCanvas.platform.compareTo("Nokia7650")==0))
					{
						GameScreen.loadProgress+=2;
						continue;
					}
					else
					{
						// substring(1) drops the '*' marker before the resource is looked up.
						byte [] imageData= GameMenu.readResource(spriteFileNames[i].substring(1));
						GameScreen.loadProgress++;
						// A null result from readResource leaves the slot null without raising an
						// error.
						if(imageData!= null)sprites[i]= Image.createImage(imageData,0,imageData.length);
						GameScreen.loadProgress++;
					}
				}
				else
				{
					byte [] imageData= GameMenu.readResource(spriteFileNames[i]);
					GameScreen.loadProgress++;
					if(imageData!= null)sprites[i]= Image.createImage(imageData,0,imageData.length);
					GameScreen.loadProgress++;
				}
				// Collection is requested four times after every image, between one decode and the
				// next.
				System.gc();
				System.gc();
				System.gc();
				System.gc();
			}
		}
		catch(Exception e)
		{
			// Any exception ends the loop at once, so every later sprite stays null. showError
			// then does not return until errorDismissed is true.
			showError();
		}
	}

	public static void showError()
	{
		System.gc();
		// Title and message come from GameMenu.strings entries 13 and 14.
		errorForm= new Form(GameMenu.strings[13]);
		errorForm.append(GameMenu.strings[14]);
		Display.getDisplay(MoorhuhnX.instance).setCurrent(errorForm);
		while (!errorDismissed);
	}

	/////////////////////////////////////////////////////////////////////	

	public static void onLoadHook()
	{
		
	}

	/**
	 * The position of each name is the image number stored as the first entry of spriteTable rows.
	 * For example, index 35 is m1fly.png and index 77 is plus.png, so inserting a name shifts
	 * every later number. A leading '*' marks an image that may be skipped.
	 */
	private static final String[] spriteFileNames=
	{
		"layer1.png",
		"layer2-1.png",
		"layer2-2.png",
		"layer3-1.png",
		"layer3-2.png",
		"layer3-3.png",
		"layer3-4.png",
		"layer3-5.png",
		"layer4-1.png",
		"layer4-2.png",
		"layer4-3.png",
		"layer4-4.png",
		"layer4-5.png",
		"layer4-6.png",
		"layer4-7.png",
		"layer4-8.png",
		"layer4-9.png",
		"layer4-10.png",
		"layer4-11.png",
		"layer4-12.png",
		"layer4-13.png",
		"*layer4-14.png",
		"*layer4-15.png",
		"*layer4-16.png",
		"*layer4-17.png",
		"layer5-1a.png",
		"layer5-1b.png",
		"layer5-1c.png",
		"layer5-1d.png",
		"*layer5-2.png",	
		"*shotbox.png",
		"*postbox.png",
		"chair.png",
		"overlay.png",
		"smfont.png",

		"m1fly.png",
		"m2fly.png",
		"m3fly.png",
		"m4fly.png",
		"m1die.png",
		"m2die.png",
		"m3die.png",
		"m4die.png",
		"m2run.png",
		"m2start.png",
		"m3run.png",

		"flower.png",
		"flowerdie.png",
		"sven.png",

		"oven.png",
		"ovencooked.png",
		"carhood.png",
		"cardoor.png",
		"carbump.png",

		"oil.png",
		"moorpan.png",
		"lake.png",
		"lakemhblink.png",
		"lakemhdie.png",

		"barrelmh.png",
		"spark.png",

		"apple.png",
		"snailmove.png",
		"snaileat.png",
		"snaildie.png",

		"mhbeehive.png",
		"flag.png",
		"mhcorn.png",
		"mhcar.png",

		"*gate.png",
		"*hhog.png",
		"kite.png",
		"*toilet.png",
		"*toiletdie.png",
		"*mhbog.png",

		"bees.png",
		"safe.png",
		"plus.png"
	};

	// Per sprite: image index, x and y offset in the image, width, height
	public static short[] spriteTable=
	{
		35,0,0,40,37,
		35,0,37,40,37,
		35,0,74,40,37,
		35,0,111,40,37,
		35,0,148,40,37,
		35,0,185,40,37,
		35,0,222,40,37,
		35,0,259,40,37,
		35,0,296,40,37,
		35,0,333,40,37,
		35,0,370,40,37,
		35,0,407,40,37,
		35,0,444,40,37,

		39,0,0,40,40,
		39,0,40,40,40,
		39,0,80,40,40,
		39,0,120,40,40,
		39,0,160,40,40,
		39,0,200,40,40,

		0,0,0,0,0,
		0,0,0,0,0,

		45,0,0,19,25,
		45,0,25,19,25,
		45,0,50,19,25,
		45,0,75,19,25,
		45,0,100,19,25,
		45,0,125,19,25,
		45,0,150,19,25,
		45,0,175,19,25,
		45,0,200,19,25,

		44,0,0,27,33,
		44,0,33,27,33,
		44,0,66,27,33,
		44,0,99,27,33,
		44,0,132,27,33,
		44,0,165,27,33,
		44,0,198,27,33,
		44,0,231,27,33,
		44,0,264,27,33,
		44,0,297,27,33,
		44,0,330,27,33,
		44,0,363,27,33,

		0,0,0,0,0,
		0,0,0,0,0,

		37,0,0,17,17,
		37,0,17,17,17,
		37,0,34,17,17,
		37,0,51,17,17,
		37,0,68,17,17,
		37,0,85,17,17,
		37,0,102,17,17,
		37,0,119,17,17,
		37,0,136,17,17,
		37,0,153,17,17,
		37,0,170,17,17,
		37,0,187,17,17,
		37,0,204,17,17,

		41,0,0,17,18,
		41,0,18,17,18,
		41,0,36,17,18,
		41,0,54,17,18,
		41,0,72,17,18,
		41,0,90,17,18,

		0,0,0,0,0,
		0,0,0,0,0,

		38,0,0,13,12,
		38,0,12,13,12,
		38,0,24,13,12,
		38,0,36,13,12,
		38,0,48,13,12,
		38,0,60,13,12,
		38,0,72,13,12,
		38,0,84,13,12,
		38,0,96,13,12,
		38,0,108,13,12,
		38,0,120,13,12,
		38,0,132,13,12,
		38,0,144,13,12,

		42,0,0,12,13,
		42,0,13,12,13,
		42,0,26,12,13,
		42,0,39,12,13,
		42,0,52,12,13,
		42,0,65,12,13,

		76,0,0,33,37,
		76,0,37,33,37,

		46,0,0,31,38,
		46,0,38,31,38,
		46,0,76,31,38,
		46,0,114,31,38,
		46,0,152,31,38,
		46,0,190,31,38,
		46,0,228,31,38,

		43,0,0,24,31,
		43,0,31,24,31,
		43,0,62,24,31,
		43,0,93,24,31,
		43,0,124,24,31,
		43,0,155,24,31,
		43,0,186,24,31,
		43,0,217,24,31,
		43,0,248,24,31,

		48,0,0,15,19,
		48,0,19,15,19,
		48,0,38,15,19,
		48,0,57,15,19,
		48,0,76,15,19,
		48,0,95,15,19,
		48,0,114,15,19,
		48,0,133,15,19,
		48,0,152,15,19,
		48,0,171,15,19,
		48,0,190,15,19,

		49,0,0,20,21,
		49,0,21,20,21,
		49,0,42,20,21,
		49,0,63,20,21,
		49,0,84,20,21,
		49,0,105,20,21,
		49,0,126,20,21,
		49,0,147,20,21,
		49,0,168,20,21,
		49,0,189,20,21,
		49,0,210,20,21,
		49,0,231,20,21,
		49,0,252,20,21,
		49,0,273,20,21,
		49,0,294,20,21,
		49,0,315,20,21,
		49,0,336,20,21,
		49,0,357,20,21,
		49,0,378,20,21,
		49,0,399,20,21,

		50,0,0,20,21,
		50,0,21,20,21,
		50,0,42,20,21,
		50,0,63,20,21,
		50,0,84,20,21,
		50,0,105,20,21,
		50,0,126,20,21,
		50,0,147,20,21,
		50,0,168,20,21,
		50,0,189,20,21,
		50,0,210,20,21,
		50,0,231,20,21,
		50,0,252,20,21,
		50,0,273,20,21,
		50,0,294,20,21,
		50,0,315,20,21,
		50,0,336,20,21,
		50,0,357,20,21,

		47,0,0,42,42,
		47,0,42,42,42,
		47,0,84,42,42,
		47,0,126,42,42,
		47,0,168,42,42,
		47,0,210,42,42,

		75,0,0,16,16,
		75,0,16,16,16,
		75,0,32,16,16,
		75,0,48,16,16,

		51,0,0,34,30,
		51,0,30,34,30,
		51,0,60,34,30,
		51,0,90,34,30,
		51,0,120,34,30,
		51,0,150,34,30,

		52,0,0,28,31,
		52,0,31,28,31,
		52,0,62,28,31,
		52,0,93,28,31,
		52,0,124,28,31,
		52,0,155,28,31,

		53,0,0,48,23,
		53,0,23,48,23,
		53,0,46,48,23,
		53,0,69,48,23,
		53,0,92,48,23,
		53,0,115,48,23,

		48,0,209,15,19,
		48,0,228,15,19,
		48,0,247,15,19,
		48,0,266,15,19,
		48,0,285,15,19,
		48,0,304,15,19,

		54,0,0,43,13,
		54,0,13,43,13,
		54,0,26,43,13,
		54,0,39,43,13,
		54,0,52,43,13,
		54,0,65,43,13,

		55,0,0,26,37,
		55,0,37,26,37,
		55,0,74,26,37,
		55,0,111,26,37,
		55,0,148,26,37,
		55,0,185,26,37,
		55,0,222,26,37,

		72,0,0,33,33,
		72,0,33,33,33,
		72,0,66,33,33,

		75,0,64,16,16,	
		75,0,80,16,16,	
		75,0,96,16,16,	

		56,0,0,72,14,
		56,0,14,72,14,
		56,0,28,72,14,
		56,0,42,72,14,
		56,0,56,72,14,
		56,0,70,72,14,
		56,0,84,72,14,
		56,0,98,72,14,
		56,0,112,72,14,
		56,0,126,72,14,
		56,0,140,72,14,
		56,0,154,72,14,
		56,0,168,72,14,
		56,0,182,72,14,
		56,0,196,72,14,
		56,0,210,72,13,

		57,0,0,35,41,
		57,0,41,35,41,
		57,0,82,35,41,
		57,0,123,35,41,
		57,0,164,35,49,

		58,0,0,53,47,
		58,0,47,53,47,
		58,0,94,53,47,
		58,0,141,53,47,
		58,0,188,53,47,

		59,0,0,18,17,
		59,0,17,18,17,
		59,0,34,18,17,
		59,0,51,18,17,
		59,0,68,18,17,
		59,0,85,18,17,
		59,0,102,18,17,
		59,0,119,18,17,

		60,0,0,16,15,
		60,0,17,16,15,

		61,0,0,13,12,
		61,0,12,13,12,
		61,0,24,13,12,
		61,0,36,13,12,
		61,0,48,13,12,
		61,0,60,13,12,
		61,0,72,13,12,
		61,0,84,13,12,
		61,0,96,13,12,

		62,0,0,23,17,
		62,0,17,23,17,
		62,0,34,23,17,
		62,0,51,23,17,
		62,0,68,23,17,
		62,0,85,23,17,

		63,0,0,22,18,
		63,0,18,22,18,
		63,0,36,22,18,
		63,0,54,22,18,
		63,0,72,22,18,
		63,0,90,22,18,
		63,0,108,22,18,
		63,0,126,22,18,

		64,0,0,28,21,
		64,0,21,28,21,
		64,0,42,28,21,
		64,0,63,28,21,
		64,0,84,28,21,

		65,0,0,20,35,
		65,0,35,20,35,
		65,0,70,20,35,
		65,0,105,20,35,
		65,0,140,20,35,
		65,0,175,20,35,
		65,0,210,20,35,
		65,0,245,20,35,
		65,0,280,20,35,
		65,0,315,20,35,
		65,0,350,20,35,

		66,0,0,13,13,
		66,0,13,13,13,
		66,0,26,13,13,
		66,0,39,13,15,
		66,0,54,13,15,
		66,0,69,13,15,
		66,0,84,13,15,
		66,0,99,13,15,
		66,0,114,13,13,
		66,0,127,13,13,
		66,0,140,13,13,
		66,0,153,13,13,
		66,0,166,13,13,

		67,0,0,7,13,
		67,0,13,7,13,
		67,0,26,7,13,
		67,0,39,7,13,
		67,7,0,7,13,
		67,7,13,7,13,
		67,7,26,7,13,
		67,7,39,7,13,
		67,0,52,14,13,
		67,0,66,14,13,
		67,0,79,14,13,
		67,0,92,14,13,
		67,0,104,14,13,

		68,0,0,13,16,
		68,0,16,13,16,
		68,0,32,13,16,
		68,0,48,13,16,
		68,0,64,13,16,
		68,0,80,13,16,
		68,0,96,13,16,
		68,0,112,13,16,

		69,0,0,40,37,
		69,0,37,40,37,
		69,0,74,40,37,
		69,0,111,40,37,
		69,0,148,40,37,
		69,0,185,40,37,

		70,0,0,68,47,
		70,0,47,68,47,
		70,0,94,68,47,
		70,0,141,68,47,
		70,0,188,68,47,

		71,0,0,10,10,
		71,0,10,10,10,
		71,0,20,10,10,
		71,0,30,10,10,
		71,0,40,10,10,
		71,0,50,8,12,

		73,0,0,62,46,
		73,0,46,62,46,
		73,0,92,62,46,
		73,0,138,62,46,

		74,0,0,23,24,
		74,0,24,23,24,
		74,0,48,23,24,
		74,0,72,23,24,
		74,0,96,23,24,
		74,0,120,23,24,
		74,0,144,23,24,
		74,0,168,23,24,

		36,0,0,29,26,
		36,0,26,29,26,
		36,0,52,29,26,
		36,0,78,29,26,
		36,0,104,29,26,
		36,0,130,29,26,
		36,0,156,29,26,
		36,0,182,29,26,
		36,0,208,29,26,
		36,0,234,29,26,
		36,0,260,29,26,
		36,0,286,29,26,
		36,0,312,29,26,

		40,0,0,28,29,
		40,0,29,28,29,
		40,0,58,28,29,
		40,0,87,28,29,
		40,0,116,28,29,
		40,0,145,28,29,

		0,0,0,80,75,
		1,0,0,704,13,
		2,0,0,704,10,
		3,0,0,517,41,
		4,0,0,267,18,
		5,0,0,471,14,
		6,0,0,290,40,
		7,0,0,205,25,
		7,205,0,4,25,
		7,209,0,2,25,
		7,211,0,3,25,
		8,0,0,256,92,
		9,0,0,163,32,
		10,0,0,36,69,
		11,0,0,139,45,
		12,0,0,37,24,
		13,0,0,159,59,
		14,0,0,79,77,
		15,0,0,125,46,
		16,0,0,157,92,
		17,0,0,256,92,
		18,0,0,227,67,
		19,0,0,90,24,
		20,0,0,197,74,
		21,0,0,28,59,
		22,0,0,45,6,
		23,0,0,123,23,
		24,0,0,58,26,
		25,0,0,114,29,
		26,0,0,46,46,
		27,0,0,119,15,
		28,0,0,216,50,
		29,0,0,174,37,
		30,0,0,46,29,
		31,0,0,29,25,
		32,0,0,29,29,

		33,0,0,15,24,
		33,15,0,14,24,
		33,29,0,15,24,
		33,44,0,15,24,
		33,0,24,18,24,
		33,18,24,15,24,
		33,33,24,15,24,
		33,0,48,16,24,
		33,16,48,15,24,
		33,31,48,16,25,
		33,47,56,6,16,
		33,48,47,11,5,
		33,48,24,10,23,

		34,0,0,8,12,
		34,8,0,6,12,
		34,14,0,8,12,
		34,22,0,8,12,
		34,30,0,9,12,
		34,39,0,7,12,
		34,0,12,8,12,
		34,8,12,8,12,
		34,16,12,8,12,
		34,24,12,8,12,
		34,32,12,4,12,
		34,37,18,7,3,

		77,0,0,11,11
	};

	/////////////////////////////////////////////////////////////////

	public static short getSpriteWidth(int s) { return spriteTable[s*5+3]; }
	/**
	 * Row s starts at s*5, so width sits at offset 3 and height at offset 4. For s=2, these are
	 * spriteTable[13] and spriteTable[14].
	 */
	public static short getSpriteHeight(int s) { return spriteTable[s*5+4]; }

	/**
	 * For s=1 the row is 35,0,37,40,37. The clip becomes (x,y,40,37), and image 35 is drawn at
	 * (x,y-37), so only rows 37 to 73 of the strip show at (x,y).
	 */
	public static void drawSprite(Graphics g,int s,int x,int y)
	{
		s*= 5;
		g.setClip(x,y,spriteTable[s+3],spriteTable[s+4]);
		// Subtracting the frame's offset moves the wanted frame under the clip rectangle. The
		// caller's clip is overwritten and not restored.
		g.drawImage(sprites[spriteTable[s]],x-spriteTable[s+1],y-spriteTable[s+2],Graphics.LEFT|Graphics.TOP);
	}

	/////////////////////////////////////////////////////////////////

	public static Image[] sprites;

	/////////////////////////////////////////////////////////////////
	//Sounds

	public final static String[] soundFileNames=
	{
		"0.ott",
		"1.wav",
		"2.wav",
		"3.wav",
		"4.wav",
		"10.ott",
		"6.wav",
		"10.ott",
		"8.wav",
		"9.ott",
		"10.ott"
	};
	/**
	 * The 1 flags sit exactly on the wav entries (1, 2, 3, 4, 6, 8). These are the sounds that go
	 * through the effect queue and that updateSounds rebuilds as FORMAT_WAV.
	 */
	public static byte[] soundRepeatable= {0,1,1,1,1,0,1,0,1,0,0};
	/**
	 * Each index is a position in soundFileNames. The same file name can appear at several
	 * indices, each with its own Sound.
	 */
	public static Sound[] sounds;
	/**
	 * Set when updateSounds starts a sound, and cleared when that sound is rebuilt.
	 */
	public static boolean[] soundActive;
	/**
	 * The raw bytes are kept so a finished wav can be rebuilt without reading the resource again.
	 */
	public static byte[][] soundData;
	/**
	 * The effect most recently started from pendingSound. updateSounds waits for it to stop before
	 * starting the next one.
	 */
	public static int currentSound;
	public static int lastMusic;
	/**
	 * Two-slot effect queue: pendingSound plays next and queuedSound follows it. A request that
	 * arrives while both are full is dropped.
	 */
	public static int pendingSound;
	public static int queuedSound;

	/////////////////////////////////////////////////////////////////

	public static void loadSounds()
	{
		// The value -1 means "none" for currentSound, lastMusic, pendingSound and queuedSound.
		currentSound= -1;
		lastMusic= -1;
		// All three arrays are freshly allocated, so calling this again discards the previous
		// state.
		sounds= new Sound[soundFileNames.length];
		soundData= new byte[soundFileNames.length][];
		soundActive= new boolean[soundFileNames.length];
		for(int i=0;i<soundActive.length;i++) soundActive[i]= false;
		for(int i=0;i<soundFileNames.length;i++)
		{
			soundData[i]= GameMenu.readResource(soundFileNames[i]);
			// Only a name ending in "wav" gets FORMAT_WAV. Every other suffix is loaded as a tone
			// sequence.
			if(soundFileNames[i].substring(soundFileNames[i].length()-3).compareTo("wav")==0)
				sounds[i]= new Sound(soundData[i],Sound.FORMAT_WAV);
			else
				sounds[i]= new Sound(soundData[i],Sound.FORMAT_TONE);
		}

		// Sounds 1, 2, 6 and 8 get gain 128, and updateSounds reapplies the same value when it
		// rebuilds them. Sounds 3 and 4 keep the default gain.
		sounds[0].setGain(32);
		sounds[9].setGain(32);
		sounds[2].setGain(128);
		sounds[6].setGain(128);
		sounds[1].setGain(128);
		sounds[8].setGain(128);
		// Both queue slots start empty, so nothing plays until playSound fills them.
		pendingSound= -1;
		queuedSound= -1;
	}

	/////////////////////////////////////////////////////////////////

	public static void updateSounds()
	{
		// A pending effect starts only when no effect has been started yet, or when the current
		// one is no longer playing.
		if((pendingSound!=-1)&&((currentSound==-1)||((currentSound!=-1)&&(sounds[currentSound].getState()!=Sound.SOUND_PLAYING))))
		{
			try
			{
				// A failed play is ignored, but the sound is still marked active and current.
				sounds[pendingSound].play(1);
			}catch(Exception e){}
			soundActive[pendingSound]= true;
			currentSound= pendingSound;
			// The queue shifts up. For example, with pending=2 and queued=3, starting 2 leaves
			// pending=3 and queued=-1.
			pendingSound= queuedSound;
			queuedSound= -1;
		}
	
		// Recreate one finished wav sound per call so it can be played again
		for(int i=0;i<soundActive.length;i++)
		{
			// Only repeatable (wav) sounds are rebuilt; tone sounds, including index 10, are
			// reused as loaded.
			if(soundActive[i]&&(soundRepeatable[i]==1))
			{
				if(sounds[i].getState()==Sound.SOUND_STOPPED)
				{
					soundActive[i]= false;
					sounds[i].release();
					sounds[i]= null;
					// The new Sound is built from the kept bytes, so the slot can be played again.
					sounds[i]= new Sound(soundData[i],Sound.FORMAT_WAV);
					
					// These cases mirror the gains set in loadSounds, so a rebuilt sound keeps its
					// volume.
					switch(i)
					{
						case 1:
						case 2:
						case 6:
						case 8:
							sounds[i].setGain(128);
							break;
					}
					// The early return limits the work to one rebuild per call; other finished
					// sounds wait for later calls.
					return;
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////

	public static void playSound(int i)
	{
		// Non-repeatable sounds other than 10 play at once, but only while musicOff is 0 and
		// nothing is pending. Otherwise they are dropped. Only these immediate plays are recorded
		// in lastMusic, which stopMusic uses.
		if((soundRepeatable[i]==0)&&(GameMenu.musicOff==0)&&(i!=10)&&(pendingSound==-1))
		{
			try
			{
				sounds[i].play(1);
				lastMusic= i;
			}catch(Exception e){}
		}
		else
		if(((soundRepeatable[i]==1)||(i==10))&&(GameMenu.effectsOff==0))
		{
			// The pending slot fills first, then the queued slot. A third request while both are
			// taken is ignored.
			if(pendingSound==-1)
				pendingSound= i;
			else
			if(queuedSound==-1) queuedSound= i;
		}
	}

	/////////////////////////////////////////////////////////////////

	public static void stopEffects()
	{
		// Only the current effect stops. Pending and queued requests remain, so updateSounds
		// starts them once this one reports it is not playing.
		if(currentSound!=-1)
		{
			try
			{
				sounds[currentSound].stop();
			}catch(Exception e){}
		}
	}

	/////////////////////////////////////////////////////////////////

	public static void stopMusic()
	{
		// lastMusic records only the immediate plays from playSound, so this stops the most recent
		// of those.
		if(lastMusic!=-1)
		{
			try
			{
				sounds[lastMusic].stop();
			}catch(Exception e){}
		}
	}

	/////////////////////////////////////////////////////////////////

	public static void stopAll()
	{
		// Every slot is stopped, and errors from each stop are ignored so the loop reaches all of
		// them.
		for(int i=0;i<sounds.length;i++)
		{
			try
			{
				sounds[i].stop();
			}catch(Exception e){}
		}
		// Clearing both slots drops waiting effects. currentSound and soundActive are left as they
		// are, so updateSounds may still rebuild the stopped wav sounds.
		pendingSound= -1;
		queuedSound= -1;
	}

}
