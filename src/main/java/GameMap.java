/*
 * Holds one level's tile grid and camera, queues the visible tiles and the animated spawn-point
 * sprites to SpriteManager each frame, and answers tile passability queries. setLevel must run
 * first: loadMap fills tileData (column-major, -1 for empty) and the grid size, then initLevel
 * loads frames and puts the camera at the level's start tile. Each frame, updateCamera moves the
 * static cameraX/cameraY toward the player, and render reads them to fill the background and
 * choose the tiles to queue. The three canXThrough queries read the same grid through tileIndexAt.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap
{
	/**
	 * Holds {columns, rows}, the same values as mapCols and mapRows.
	 */
	public int[]mapDimensions = new int[2];
	public static int cameraX;
	public static int cameraY;
	public int cameraOffsetX;
	public int cameraOffsetY;
	private static final int TILE_SIZE = 32;
	/**
	 * Column-major: the tile at column c, row r is at index c*mapRows + r; -1 means no tile.
	 */
	public byte[]tileData;
	public byte currentLevel;
	/**
	 * Static and created only while null, so the array made for the first level is kept for later
	 * levels.
	 */
	public static Image[]tileImages;
	public boolean blockedLeft=false,blockedRight=false;
	/**
	 * One counter shared by every spawn point, so spawn sprites step through frames together.
	 */
	public byte animFrame ;
	public static int viewWidth;
	public static int viewHeight;
	public int mapCols;
	public int mapRows;
	
	public GameMap(int width, int height)
	{
		// View size is static, so a newly constructed map overwrites it for every instance.
		viewWidth = width;
		viewHeight = height;
		cameraOffsetX = 30;
		cameraOffsetY = 90;
	}
	
	    
	// load the map and level data
	public final void setLevel(int id)
	{
		currentLevel = (byte)id;
		loadMap("/res/mapedit.map", currentLevel);
		initLevel(currentLevel);
	}
	
	private void drawBackground(Graphics g)
	{
		fillBackground(g, cameraX, cameraY);
		drawSprites();
	}
	
	private void drawTiles()
	{
		
		// Index of the top-left visible tile; with 10 rows and camera (70, 40) it is 2*10 + 1 =
		// 21.
		int cTilePos = cameraX/TILE_SIZE * mapRows + cameraY/TILE_SIZE;
			
		// One extra column and row cover a tile that is only partly in view.
		for (int a=0;a < (viewWidth/TILE_SIZE)+1;a++)
		{
			for (int i=cTilePos + (a*mapRows);i< (cTilePos + (a*mapRows)) + (viewHeight/TILE_SIZE)+1;i++)
			{
				if (i < tileData.length && i >= 0){
					// Draw position comes back from the index: column i/mapRows and row i%mapRows,
					// times 32.
					if (tileData[i] >= 0)
						SpriteManager.addSprite(LevelData.spriteFrameIndices[Level.stageIndex][tileData[i]*2], (i/mapRows) * TILE_SIZE,(i%mapRows)* TILE_SIZE, 0, 0, TILE_SIZE, TILE_SIZE, 20, (byte)0,10);	
				}
			}
			
		}
	}
	
	public final void render(Graphics g)
	{
		drawBackground( g);
		if (tileData != null)
		{
			drawTiles();
		}
	}
	
	// loads level data and frames and sets the starting camera position
	private void initLevel(byte levelIndex)
	{
		SpriteManager.loadTileData("/res/mapedit.level.bin", levelIndex);
		if (tileImages == null)
			tileImages = new Image[LevelData.spriteInfo.length];
		SpriteManager.loadFrames(levelIndex);
		// Start positions are stored as {column, row} pairs per level; the offsets place the start
		// tile 30 px from the left and 90 px from the top of the view.
		cameraX = (short)((LevelData.startPositions[currentLevel*2]*TILE_SIZE) - cameraOffsetX);
		cameraY = (short)((LevelData.startPositions[(currentLevel*2) + 1]*TILE_SIZE) - cameraOffsetY);
	}
	
	private void drawSprites()
	{
	
		int sNum;
		for (int i=0;i<LevelData.spawnPoints.length;i++)
		{
			// Each spawn point is {row, column, animation}; -1 marks an entry with no animation.
			sNum = LevelData.spawnPoints[i][2];
			if (sNum != -1)
			{
				// Advanced once per animated spawn point per call and wrapped against this spawn's
				// frame count.
				animFrame = (animFrame < LevelData.animFrames[sNum].length-1)?(byte)(animFrame+1):0;
				// Each frame entry is a triple: sprite index, x offset, y offset.
				for (int a=0;a<LevelData.animFrames[sNum][animFrame].length/3;a++)
				{
					short sNumNew = LevelData.animFrames[sNum][animFrame][a*3];
					// Centres the sprite on the tile centre, then adds the frame's offset.
					int spX = (LevelData.spawnPoints[i][1] * TILE_SIZE)
							+ (LevelData.animFrames[sNum][animFrame][a*3 + 1] + (TILE_SIZE/2)) - (LevelData.spriteInfo[LevelData.animFrames[sNum][animFrame][a*3]][3]/2);
					short sWidth = LevelData.spriteInfo[LevelData.animFrames[sNum][animFrame][a*3]][3];
					int spY = (LevelData.spawnPoints[i][0] * TILE_SIZE) + (LevelData.animFrames[sNum][animFrame][a*3 + 2] + (TILE_SIZE/2)) - (LevelData.spriteInfo[LevelData.animFrames[sNum][animFrame][a*3]][4]/2);
					short sHeight = LevelData.spriteInfo[LevelData.animFrames[sNum][animFrame][a*3]][4];
					
					if ( (((spX - (LevelData.spriteInfo[LevelData.animFrames[sNum][animFrame][a*3]][3]/2)) > cameraX
							|| ((spX + (LevelData.spriteInfo[LevelData.animFrames[sNum][animFrame][a*3]][3]/2)) < cameraX + 128))) )
						SpriteManager.addSprite(sNumNew,spX,spY,0, 0  ,sWidth,sHeight, 20,(byte)0,11);
				}
			}
		}
	}
	
	//updates camera position
	public final void updateCamera(int x, int y, boolean bDirectionRight)
	{
		// Level 1 uses a smaller vertical offset while the player is in its top-left area (x <=
		// 224, y <= 288).
		cameraOffsetY = (currentLevel == 1 && x <= 224 && y <= 288)?50:90; 
		if (bDirectionRight)
		{
			// Facing right keeps the player viewWidth - cameraOffsetX from the left edge. With
			// width 128 and offset 30 the target is 98; at x = 300 and cameraX = 150 the gap is
			// 52, so the camera moves 6 to 156.
			if ( Math.abs(x - (cameraX + viewWidth - cameraOffsetX)) > 6  )
			{	
				if ( (x - cameraX) < viewWidth - cameraOffsetX && !blockedLeft )
					cameraX -= 6;
				if ( (x - cameraX) > viewWidth - cameraOffsetX && !blockedRight )
					cameraX += 6;
			}
			else
			{
				// Within 6 px the camera snaps onto the target, but only when neither side is
				// blocked.
				if (!blockedLeft && !blockedRight)
					cameraX = x - (viewWidth - cameraOffsetX);
			}	
		}
		else
		{
			if ( Math.abs(x - (cameraX + cameraOffsetX)) > 6  )
			{
				if ( (x - cameraX) > cameraOffsetX && !blockedRight )
					cameraX += 6;
				if ( (x - cameraX) < cameraOffsetX && !blockedLeft )
					cameraX -= 6;
			}
			else
			{
				if (!blockedLeft && !blockedRight)
					cameraX = x - cameraOffsetX;
			}	
		}
		cameraX = (short)Math.max(cameraX, 0);
		// Applied after the lower bound, so on a map narrower than the view the camera ends
		// negative.
		cameraX = (short)Math.min(cameraX, (mapDimensions[0] * TILE_SIZE) - viewWidth);
		
		// no vertical follow while the player is in these states
		if (Level.player.state != 5 && Level.player.state != 6 && Level.player.state != 8)
		{
			// The second check sees the value the first one set. With offset 90, cameraY 100 and y
			// 250, the first check moves cameraY to 110.
			if ( Math.abs(cameraY - y) > cameraOffsetY )
				cameraY = (Math.abs(cameraY - y - cameraOffsetY) < 10)?(short)(y - cameraOffsetY):cameraY+10;
			if ( Math.abs(cameraY - y) < cameraOffsetY )
				cameraY = (Math.abs(y - cameraY - cameraOffsetY) < 10)?(short)(y - cameraOffsetY):cameraY-10;
		}
				
		cameraY = (short)Math.max(cameraY, 0);
		cameraY = (short)Math.min(cameraY, (mapDimensions[1] * TILE_SIZE) - viewHeight);
	}
	
	public final boolean canJumpThrough(int x, int y)
	{
		if (tileData == null)
			return false;
		// An index of -1, either an empty tile or a point outside the grid, counts as passable.
		// Otherwise flag bit 2 of the tile must be set.
		if (tileIndexAt(x, y) != -1 && !SpriteManager.isBitSet(LevelData.tileFlags[Level.stageIndex][tileIndexAt(x, y)], (byte)2))
			return false;
		
		return true;
	}
	
	public final boolean canFallThrough(int x, int y)
	{
		// With no map loaded, every query reports blocked.
		if (tileData == null)
			return false;
		if (tileIndexAt(x,y) != -1 && !SpriteManager.isBitSet(LevelData.tileFlags[Level.stageIndex][tileIndexAt(x, y)], (byte)1))
			return false;
		
		return true;
	}
	
	public final boolean canWalkThrough(int x, int y)
	{
		if (tileData == null)
			return false;
		if (tileIndexAt(x, y) != -1 && !SpriteManager.isBitSet(LevelData.tileFlags[Level.stageIndex][tileIndexAt(x, y)], (byte)0))
			return false;
		
		return true;
	}
	
	private byte tileIndexAt(int x, int y)
	{
		// Integer division truncates toward zero, so x from -31 to -1 still maps to column 0.
		int tmpTileIndex = (x / TILE_SIZE) * mapDimensions[1] + (y / TILE_SIZE);
		if (tmpTileIndex < 0 || tmpTileIndex >= tileData.length)
			return -1;
		return tileData[tmpTileIndex];
	}
	
	private static void fillBackground (Graphics g, int x,int y)
	{
		switch (Level.stageIndex)
		{
		case 0:
		case 1:
		case 2:
			g.setColor(101,103,78);
			break;
		case 3:
		case 4:
			 g.setColor(0);
			 break;
		default:
			return;
		}	
		// Fills only a fixed 128x128 area at the camera position. Stages other than 0 to 4 get no
		// fill.
		g.fillRect(x, y, 128, 128);
	}
	
	//load map file
	private void loadMap(String name,int level)
	{
		
		long offSet = 0;
		// String.class resolves the absolute path from the classpath root.
		InputStream mapFile = name.getClass().getResourceAsStream(name);
		
		mapCols = LevelData.mapSizes[level*2];
		mapRows = LevelData.mapSizes[level*2 +1];
		mapDimensions[0] = mapCols;
		mapDimensions[1] = mapRows;
		tileData = new byte[mapDimensions[0] * mapDimensions[1]]; 
		
		
		for (int i=1;i<=level;i++)
			offSet += ( LevelData.mapSizes[(i-1)*2] * LevelData.mapSizes[((i-1)*2) +1] );
		
		// Skips the maps of earlier levels plus a header of 1 + mapSizes.length bytes. Level 2
		// after maps of 10x8 and 20x8, with six size entries, starts at 80 + 160 + 7 = 247.
		offSet += (1 + LevelData.mapSizes.length) ;
		
		try {
			// Only a thrown IOException is reported. skip may pass over fewer bytes than asked, so
			// the bytes before this level are read one by one.
			for (long i = 0; i < offSet; i++)
				mapFile.read();
		} catch (IOException ex) {
			System.out.println("loadMap-1" +  ex.toString() );
		}
		
		int buffer = 0; 
		for(int y=0;y< tileData.length;y++)
		{
			try 
			{
				// Because of the byte cast, end of stream (-1), 0 and any byte above 127 all
				// become values below 1 and are stored as -1. Every other byte is stored minus
				// one.
				buffer = (byte)mapFile.read();
				if (buffer < 1)
				{
					tileData[y] = -1;
				}
				else
				{
					tileData[y] = (byte)(buffer - 1);
				} 
			} catch (Exception e) {e.printStackTrace();}
		}
		try {
			mapFile.close();
		} catch (IOException ex) {}
	}
}
