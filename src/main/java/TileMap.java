/*
 * Loads one stage's tile layers, tile sheets and sprite set from i.bin and renders the visible
 * 240x320 area. It draws either tile by tile or through an off-screen ring buffer that repaints
 * only the columns and rows newly scrolled into view. loadStage fills the instance fields,
 * releases shared sprites the new stage no longer uses, reads the ones it newly needs and sizes
 * the buffer. drawMap keeps the buffer current through drawTileRange and copies it to the screen
 * in up to four clipped pieces. createInstance must run first, since every static method reads
 * through instance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {


    /**
     * Shared across stages and indexed by global sprite id below Game.spriteTotal; loadStage fills
     * only ids whose bit is newly set and releases the ids that are dropped.
     */
    public static Sprite[]		sprites;
    /**
     * Every static method reads its map data through this object.
     */
    public static TileMap		instance;

    // --- 配置数据 (Config) ---
    private short			mapCols;	//地图列数
    private short			mapRows;
    public byte				tileWidth; //砖石宽
    public byte				tileHeight;
    private short			pixelWidth;  //地图像素宽
    private short			pixelHeight;

    // --- 图层数据 (Layers) ---
    private byte[]			layer0;	//图层数据信息
    /**
     * Each layer holds mapCols*mapRows bytes in row-major order, so tile (x, y) sits at y*mapCols
     * + x; layer0 is drawn and layer2 feeds getCollision.
     */
    private byte[]			layer1;
    private byte[]			layer2;
    private byte			stageIndex;	//关卡索引

    // --- 图块集数据 (TileSets) ---普通图块
    private byte[]			tileSheetA;//贴图资源描述
    /**
     * tileSheetB holds two bytes per tile id: an index into tileSheetA and the draw flags.
     * tileSheetA holds two bytes per entry: a sprite index and a frame index.
     */
    private byte[]			tileSheetB;
    private byte			spriteCount;//精灵数量
    private short[]			spriteIds;//精灵id
    private short[][]		spriteFrames; //动画数据

    // --- 图块集数据 (TileSets) ---动态图块
    private byte			stageIndexB;	//动态关卡索引
    private byte[]			tileSheetC;
    private byte[]			tileSheetD;
    private static byte		dynamicCount;
    private static short[]	dynamicIds;
    private static short[][] dynamicFrames;

    /**
     * Recomputed from the camera at the start of every drawMap call.
     */
    private static int		viewTileX,
    viewTileY,
    offsetX,
    offsetY; //相机对应图块级的坐标
    private static int		endTileX,
    endTileY;
    
    /**
     * Computed in loadStage from the tile size.
     */
    private static byte viewCols; // 每帧渲染的列数(含边缘不满一格的一列)
    private static byte viewRows; // 每帧渲染的行数(含边缘不满一格的一行)
    

    /**
     * One bit per global sprite id, 64 ids per long, set while that sprite is loaded; null until
     * the first loadStage and again after releaseSprites.
     */
    private static long[]	dirtyBits = null; //已加载精灵的位集
    /**
     * Selects the ring-buffer path in drawMap and the buffer allocation in loadStage.
     */
    private static boolean	useBuffer	= true;
    private static short	bufferW;
    private static short	bufferH;
    private static Image	buffer;
    private static Graphics	bufferGraphics; //全部使用缓冲渲染

    /**
     * When set, the next buffered drawMap repaints the whole visible tile range instead of only
     * the new edges.
     */
    private static boolean	needsRedraw;

    /**
     * The tile range already painted into the buffer: lastTileX and lastTileY are its first and
     * last columns, lastTileX2 and lastTileY2 its first and last rows.
     */
    private static int		lastTileX, lastTileY, lastTileX2, lastTileY2;

    public static void createInstance() {
	instance = new TileMap();
    }

  

    /**
     * Reads the file in a fixed section order: object offsets, map offsets, the chosen map, the
     * static tile set, the dynamic tile set, then sprite objects. Each section is reached by
     * skipping from the end of its offset table, so a wrong offset shifts every later read.
     */
    public final void loadStage(byte stageId) { //切换关卡
    	clearStage();
    	DataInputStream in = null;
    	try {
    	    // 1. 初始化精灵位集
    	    if (dirtyBits == null) {
    	    	// Sized once from Game.spriteTotal; 100 sprites give 100/64+1 = 2 longs, covering
    	    	// ids 0..127.
    	    	dirtyBits = new long[Game.spriteTotal / 64 + 1];
    	    }

    	    long[] usedSet = new long[dirtyBits.length];
    	    long[] unloadSet = new long[dirtyBits.length];
    	    long[] loadSet = new long[dirtyBits.length];

    	    in = GraphicsUtil.openResource("i.bin"); //地图文件

    	    // --- 2. 解析全局头信息 ---  
    	    // 读取对象偏移索引表 (Object Offsets), 未使用
    	    int[] objOffsets = new int[in.readByte() + 1];
    	    for (int i = 0; i < objOffsets.length; i++) {
    	    	objOffsets[i] = in.readInt();
    	    }
    	    // 读取地图偏移索引表 (Map Offsets)
    	    int[] mapOffsets = new int[in.readByte() + 1];
    	    // Offsets count from the end of this table. With offsets {0, 500, 900} and stageId 0,
    	    // the first skip passes nothing. The skip after the layers then passes 900 - 500 = 400
    	    // bytes, which needs stage 0's data to be exactly 500 bytes.
    	    for (int i = 0; i < mapOffsets.length; i++) {
    	    	mapOffsets[i] = in.readInt();
    	    }
    	    // --- 3. 加载地图关卡数据 (Load Tile Map Stage) ---
    	    // 跳转到指定关卡的地图数据位置
    	    in.skip(mapOffsets[stageId]);
    	    // 读取地图配置
    	    mapCols = in.readShort();
    	    mapRows = in.readShort();
    	    tileWidth = (byte) in.readByte();
    	    tileHeight = (byte) in.readByte();
    	    // The products are narrowed to short, so the pixel size must fit in 16 bits.
    	    pixelWidth = (short) (mapCols * tileWidth);
    	    pixelHeight = (short) (mapRows * tileHeight);
    	    stageIndex = (byte) in.readByte(); 	  // 静态关卡索引
    	    stageIndexB = (byte) in.readByte(); 	  // 动态关卡索引
    	    // 读取三层图层数据
    	    layer0 = new byte[mapCols * mapRows];//图块ID
    	    in.readFully(layer0);
    	    layer1 = new byte[mapCols * mapRows];
    	    in.readFully(layer1);
    	    layer2 = new byte[mapCols * mapRows];//阻挡数据
    	    in.readFully(layer2);
    	    // --- 4. 加载静态图块集与精灵 (Load Static Tile Sets & Sprites) ---
    	    // 跳过其余关卡的地图数据
    	    in.skip(mapOffsets[mapOffsets.length - 1] - mapOffsets[stageId + 1]);
    	    // 读取静态图块偏移索引
    	    int[] staticTileOffsets = new int[(in.readByte() & 0xFF) + 1];
    	    for (int i = 0; i < staticTileOffsets.length; i++) {
    	    	staticTileOffsets[i] = in.readInt();
    	    }

    	    // 定位到当前关卡的静态数据
    	    in.skip(staticTileOffsets[stageIndex]);
    	    // 2.读取关卡精灵列表 (Sprite List)
    	    spriteCount = (byte) in.readByte();
    	    spriteIds = new short[spriteCount];//关卡中精灵ID的数组
    	    spriteFrames = new short[spriteCount][]; //关卡中精灵数据的数组
    	    for (int i = 0; i < spriteCount; i++) {
    	    	spriteIds[i] = in.readShort();
    	    	// Marks the id as needed by this stage: id 70 sets bit 6 of word 1.
    	    	usedSet[spriteIds[i] / 64] |= 1L << (spriteIds[i] % 64);
    	    }
    	    // 3. 读取动画帧数据 读取每个精灵的动画帧数据
    	    for (int i = 0; i < spriteCount; i++) {
    	    	int frameCount = in.readShort();
    	    	spriteFrames[i] = new short[frameCount];
    	    	for (int j = 0; j < frameCount; j++) {
    	    	    spriteFrames[i][j] = in.readShort();
    	    	}
    	    }
    	    // 读取基础装饰层图块集
    	    tileSheetA = new byte[(in.readByte() & 0xFF) << 1];
    	    in.readFully(tileSheetA);
    	    tileSheetB = new byte[(in.readByte() & 0xFF) << 1];
    	    in.readFully(tileSheetB);
    	    // --- 5. 加载动态图块集与精灵 (Load Dynamic Tiles & Sprites) ---
    	    // 1. 跳过其余的静态图块数据
    	    in.skip(staticTileOffsets[staticTileOffsets.length - 1] - staticTileOffsets[stageIndex
    		    + 1 ]);
    	    // 2. 读取当前关卡的“动态图块索引表”
    	    int[] dynamicTileOffsets = new int[(in.readByte() & 0xFF) + 1];
    	    for (int i = 0; i < dynamicTileOffsets.length; i++) {
    	    	dynamicTileOffsets[i] = in.readInt();
    	    }
    	    // 定位到当前关卡的动态图块数据
    	    in.skip(dynamicTileOffsets[stageIndexB]);
    	    // 读取动态精灵ID列表 (Dynamic Sprite IDs)
    	    dynamicCount = (byte) in.readByte();
    	    dynamicIds = new short[dynamicCount];
    	    dynamicFrames = new short[dynamicCount][];
    	    for (int i = 0; i < dynamicCount; i++) {
    	    	dynamicIds[i] = in.readShort();
    	    	usedSet[dynamicIds[i] / 64] |= 1L << (dynamicIds[i] % 64);
    	    }
    	    // 3. 读取动态动画帧 读取动态精灵的帧数据
    	    for (int i = 0; i < dynamicCount; i++) {
    	    	int frameCount = in.readShort();
    	    	dynamicFrames[i] = new short[frameCount];
    	    	for (int j = 0; j < frameCount; j++) {
    	    	    dynamicFrames[i][j] = in.readShort();
    	    	}
    	    }
    	    // 4. 读取动态装饰层图块集
    	    tileSheetC = new byte[(in.readByte() & 0xFF) << 1];
    	    in.readFully(tileSheetC);
    	    tileSheetD = new byte[(in.readByte() & 0xFF) << 1];
    	    in.readFully(tileSheetD);
    	    // 5. 跳过剩余的动态图块数据
    	    in.skip(dynamicTileOffsets[dynamicTileOffsets.length - 1] - dynamicTileOffsets[stageIndexB + 1]);
    	    // --- 6. 加载精灵对象数据 (Load Sprite Objects)
    	    // 读取精灵对象偏移表
    	    int[] spriteObjOffsets = new int[Game.spriteTotal + 1];
    	    for (int i = 0; i < spriteObjOffsets.length; i++) {
    	    	spriteObjOffsets[i] = in.readInt();
    	    }
    	    // 计算需要卸载和加载的精灵
    	    for (int i = 0; i < dirtyBits.length; i++) {
    	    	// unload is loaded-but-unused and load is used-but-not-loaded, and the two updates
    	    	// then leave dirtyBits equal to usedSet. For example, dirty 0110 and used 0011
    	    	// give unload 0100, load 0001 and a new dirty of 0011.
    	    	unloadSet[i] = (dirtyBits[i] ^ usedSet[i]) & dirtyBits[i];
    	    	loadSet[i] = (dirtyBits[i] ^ usedSet[i]) & usedSet[i];
    	    	dirtyBits[i] = dirtyBits[i] | loadSet[i];
    	    	dirtyBits[i] = dirtyBits[i] & ~unloadSet[i];
    	    }
    	    for (int i = 0; i < Game.spriteTotal; i++) {
    	    	if ((unloadSet[i / 64] & (1L << (i % 64))) == 0L) {
    	    	    continue;
    	    	}
    	    	// Runs before any object is read, for sprites this stage no longer references.
    	    	sprites[i].release();
    	    }
    	    for (int i = 0; i < Game.spriteTotal; i++) {
    	    	if ((loadSet[i / 64] & (1L << (i % 64))) == 0L) {
    	    	    // Sprites not in loadSet are skipped by their offset gap, including ones still
    	    	    // loaded from the previous stage, which keep their data.
    	    	    in.skip(spriteObjOffsets[i + 1] - spriteObjOffsets[i]);
    	    	    continue;
    	    	}
    	    	// No skip follows this read, so Sprite.read must consume exactly this object's
    	    	// bytes for the next offset to line up.
    	    	sprites[i] = Sprite.read(in);
    	    }
    	    in.close();
    	} catch (Exception e) {
    	    // Errors are only printed, and the buffer setup below still runs with whatever fields
    	    // were read.
    	    e.printStackTrace();
    	}
    	// --- 缓冲区初始化 (Buffer Initialization) >>> 渲染地图
    	// 计算可视区域的图块数量 (+1 for border/partial tiles)
    	viewCols = (byte) ((240 / instance.tileWidth));
    	viewRows =  (byte) ((320/ instance.tileHeight));
    	if(240 % instance.tileWidth !=0){
    		   viewCols++;
    		}
    	if(320 % instance.tileHeight !=0){
    		   viewRows++;
    		}
    	viewCols++;
    	viewRows++;
    	if (useBuffer) {  //地图缓冲初始化
    	    needsRedraw = true;

    	    // 计算缓冲区宽度 (Buffer Width)
    	    short newBufferW;
    	    // A map narrower than the screen uses its own width. Otherwise the buffer is a whole
    	    // number of tiles at least one tile wider than 240: 256 for 16-pixel tiles and (13 +
    	    // 2) * 18 = 270 for 18-pixel tiles.
    	    if (240 > instance.pixelWidth) {
        		newBufferW = (short) instance.pixelWidth;
    	    	} else {
    	    		if(240 % instance.tileWidth == 0){
    	    			newBufferW = (short) (240 + instance.tileWidth);
    	    		}else{
    	    			newBufferW = (short) ((240 / instance.tileWidth + 2) * instance.tileWidth);    	    			
    	    		}

    	    }
    	    // 计算缓冲区高度 (Buffer Height)
    	    short newBufferH;
    	    // Same rule vertically, except that an even split adds two tiles, so 16-pixel tiles
    	    // give 320 + 32 = 352.
    	    if (320 > instance.pixelHeight) {
        		newBufferH = (short) instance.pixelHeight;
    	    	} else {
    	    		if(320 % instance.tileHeight == 0){
    	    			newBufferH = (short) (320 + instance.tileHeight+ instance.tileHeight);
    	    		}else{
    	    			newBufferH = (short) ((320 / instance.tileHeight + 2) * instance.tileHeight);
    	    		}

    	    }
    	    // 如果尺寸变化或尚未创建，重新分配图像
    	    if (newBufferW != bufferW || newBufferH != bufferH) {
    	    	// A buffer of unchanged size is reused, and clearStage has already filled it
    	    	// black.
    	    	bufferW = newBufferW;
    	    	bufferH = newBufferH;
    	    	buffer = null;
    	    	buffer = Image.createImage(bufferW, bufferH);
    	    	bufferGraphics = buffer.getGraphics();
    	    }
    	}

        }

      /**
       * Takes pixel coordinates. The layer argument is not read, and layer1 is always used.
       */
      public static byte getLayer1Value(byte layer, int x, int y) {
	// Row comes from y and tileWidth, column from x and tileHeight.
	int pos = (y / instance.tileWidth) * instance.mapCols + x / instance.tileHeight;
	return instance.layer1[pos];
    }

    public static short setLayer1Value(byte layer, int x, int y, byte value) {
        // Rejects values past the last index of tileSheetD with a console message and a result of
        // -1.
        if (value > instance.tileSheetD.length - 1) {
    	System.out.println(new StringBuffer().append("ERROR! setLayerData():value is invalid, exceed the max index, oprate \"").append("BUILD").append("\", value=").append(value).toString());
    	return -1;
        }
        // For example, x=40 and y=20 with 16-pixel tiles on a 30-column map give (20/16)*30 +
        // 40/16 = 32.
        int index = (y / instance.tileWidth) * instance.mapCols + x / instance.tileHeight;
        writeLayer((byte) 1, value, index);
        // The index is returned even when writeLayer ignores it as out of range.
        return (short) index;
    }


    private static void writeLayer(byte layer, byte value, int index) { //更换图层相关的信息
    	// All three layers have the same length, so layer0's bounds serve for each; a layer number
    	// other than 0, 1 or 2 changes nothing.
    	if (index < 0 || index >= instance.layer0.length) { return; }
    	switch (layer) {
    	case 0:
    	    instance.layer0[index] = value;
    	    break;
    	case 1:
    	    instance.layer1[index] = value;
    	    break;
    	case 2:
    	    instance.layer2[index] = value;
    	    break;
    	}
        }

    /**
     * Unlike setLayer1Value, x and y here are tile coordinates, not pixels.
     */
    public static short setLayerValue(byte layer, int x, int y, byte value) {
        int l_index = 0;
        if (layer == 0) l_index = instance.tileSheetB.length / 2;
        else if (layer == 1) l_index = instance.tileSheetD.length;
        // 写入的值固定为 -1，value 参数不参与
        if (-1 > l_index - 1) {
    	System.out.println(new StringBuffer().append("ERROR! setLayerData():value is invalid, exceed the max index, oprate \"").append(layer == 0 ? "MAP" : (layer == 1 ? "BUILD" : "DATA")).append("\", value=").append(-1).toString());
    	return -1;
        }
        // For example, x 3 and y 2 on a 30-column map give index 63.
        int l_pos = y * instance.mapCols + x;
        writeLayer(layer, (byte) -1, l_pos);
        return (short) l_pos;
    }

    /**
     * Converts pixel coordinates to a layer2 index. An index outside the map returns 3, the same
     * code as a layer2 value of 1. A value of 2 gives 1, 7 gives 4, and any other value, zero and
     * negatives included, gives 0.
     */
    public static byte getCollision(short x, short y) {
        int l_value = 0;
        if ((l_value = (y / instance.tileWidth) * instance.mapCols
		+ x / instance.tileHeight) < 0 || l_value >= instance.layer0.length) { return 3; }
	if ((l_value = (int) instance.layer2[l_value]) > 0) switch (l_value) {
	case 1:
	    return (byte) 3;
	case 2:
	    return (byte) 1;
	case 7:
	    return (byte) 4;
	}
	return (byte) 0;
    }

    /**
     * Resetting dirtyBits to null makes the next loadStage allocate an all-clear set, so it reads
     * every sprite the stage uses.
     */
    public final void releaseSprites() { //释放地图中的精灵
    	clearStage();
        for (int i = 0; i < Game.spriteTotal; i++) {
    	if (sprites[i] != null) sprites[i].release();
        }
        dirtyBits = null;
    }
    private void clearStage() {

    layer0 = layer1 = layer2 = null;
    tileSheetA = tileSheetB = null;
    spriteIds = null;
    spriteFrames = null;
    tileSheetC = tileSheetD = null;
    dynamicIds = null;
    dynamicFrames = null;

    // 清空缓冲图像
    if (bufferGraphics != null) {
	// 清除缓冲，防止将上一关的地图作为最后一帧画面显示
	bufferGraphics.setColor(0); // 黑色
	bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
    }
    
    // Asks the VM to collect the dropped layer and sheet arrays before the next stage allocates
    // new ones.
    System.gc();
    }

    public static void drawMap(Graphics g, int cameraX, int cameraY) { //渲染地图
    	// 计算图块坐标
    	viewTileY = cameraY / instance.tileHeight;
    	viewTileX = cameraX / instance.tileWidth;
    	// 预留边界：多画几块，防止边缘出现空隙
    	endTileY = viewTileY + viewRows;
    	endTileX = viewTileX + viewCols;
    	// 计算像素偏移 (负数，用于平移)
    	offsetY = -(cameraY % instance.tileHeight);
    	// For example, cameraX 37 with 16-pixel tiles gives viewTileX 2 and offsetX -5, so the
    	// first column starts 5 pixels off screen.
    	offsetX = -(cameraX % instance.tileWidth);

    	// ================= 不使用缓冲：直接渲染
    	if (!useBuffer) { //直接渲染
    	    int startY = viewTileY; 
    	    int endY = endTileY;
    	    int startX = viewTileX; 
    	    int endX = endTileX;
    	    
    	    // 纵向循环
    	    for (int y = startY; y < endY; ++y) {
			// Rows and columns outside the map are skipped, so the loops can start from a negative
			// camera tile.
			if (y < 0) continue;
			if (y >= instance.mapRows) break; // 超出底部直接停止
			
			int rowOffset = y * instance.mapCols;
	
			// 横向循环
			for (int x = startX; x < endX; ++x) {
			    if (x < 0) continue;
			    if (x >= instance.mapCols) break; // 超出右侧直接停止
	
			    // -1 表示空图块，其余按无符号读取
			    int tileId = instance.layer0[rowOffset + x];
			    // Layer bytes are signed: -1 stays as the empty marker and other negatives become
			    // 128..255, so byte -56 becomes tile 200.
			    if (tileId != -1) tileId &= 0xFF;
	
			    // 屏幕绘制坐标 = (当前列索引 * 16) + 像素偏移
			    int screenX = offsetX + ((x - startX) << 4); 
			    int screenY = offsetY + ((y - startY) << 4); 
	
			    if (tileId >= 0) {
					int sheetByte1 = instance.tileSheetB[tileId << 1];
					int sheetByte2 = instance.tileSheetB[(tileId << 1) + 1];
					int entryIdx = 0 + (sheetByte1 << 1);
					byte spriteIdx = instance.tileSheetA[entryIdx++];
					byte frameIdx = instance.tileSheetA[entryIdx];
					// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
					sprites[spriteIdx].draw(g, frameIdx, screenX, screenY, 20, sheetByte2);
			    }
			}
    	    }
    	    return;
    	}

    	// ================= 缓存模式：只重绘新进入视野的行列
    	int r0 = cameraX >> 4;
    	int r1 = cameraY >> 4;
    	int r2 = (r0 + ((240+instance.tileWidth -1) >> 4));
    	int r3 = r1 + (320 >> 4)+1; //补一行保证完整
    	if (needsRedraw) {
		drawTileRange(r0, r1, r2, r3);
		lastTileX = r0;
		lastTileX2 = r1;
		lastTileY = r2;
		lastTileY2 = r3;
    	} else {
		// Only newly exposed columns are drawn, across the current rows. Moving right from columns
		// 3..18 to 5..20 draws 19..20. Moving left draws from the new start up to one before the
		// old start.
		if (lastTileX != r0 || lastTileY != r2) {
		    int s_r, e_r;
		    if (lastTileX < r0) {
                	s_r = lastTileY + 1;
                	e_r = r2;
		    } else {
                	s_r = r0;
                	e_r = lastTileX - 1;
		    }
		    drawTileRange(s_r, r1, e_r, r3);
		    lastTileX = r0;
		    lastTileY = r2;
		}
		// Rows are handled the same way, but each new row spans the updated column range r0..r2.
		if (lastTileX2 != r1 || lastTileY2 != r3) {
	            int s_r, e_r;
	            if (lastTileX2 < r1) {
	                s_r = lastTileY2 + 1;
	                e_r = r3;
	            } else {
	                s_r = r1;
	                e_r = lastTileX2 - 1;
	            }
	            drawTileRange(r0, s_r, r2, e_r);
	            lastTileX2 = r1;
	            lastTileY2 = r3;
		}
    	}
    	needsRedraw = false;

    	// 缓存地图总是完整 (bufferW x bufferH)，按循环缓存取模绘制
    	int u = cameraX % bufferW; // 起始点
    	// u and v locate the camera inside the ring buffer, and uw and vh locate the far screen
    	// edge. With bufferW 256 and cameraX 200, u = 200 and uw = 440 % 256 = 184. The else
    	// branch then copies 56 columns from 200 to the buffer edge, and 184 more from column 0 to
    	// screen x 56.
    	int v = cameraY % bufferH;
    	int uw = (cameraX + 240) % bufferW; // 结束点
    	int vh = (cameraY + 320) % bufferH;

    	// When the end wraps below the start the view is split at the buffer edge; e.g. u=200,
    	// uw=40 draws 200 (240 - uw) wide from u and 40 more from 0.
    	if (uw > u) {
    	    if (vh > v) {
			drawClipped(g, u, v, 240, 320, 0, 0);
    	    } else {
			// When the bottom wraps, the top band of 320 - vh rows comes from row v and the
			// remaining vh rows come from buffer row 0.
			drawClipped(g, u, v, 240, 320 - vh, 0, 0);
			drawClipped(g, u, 0, 240, vh, 0, 320 - vh);
    	    }
    	} else {
    	    if (vh > v) {
			drawClipped(g, u, v, 240 - uw, 320, 0, 0);
			drawClipped(g, 0, v, uw, 320, 240 - uw, 0);
    	    } else {
			// Both axes wrap, so four corner pieces are copied.
			drawClipped(g, u, v, 240 - uw, 320 - vh, 0, 0);
			drawClipped(g, u, 0, 240 - uw, vh, 0, 320 - vh);
			drawClipped(g, 0, v, uw, 320 - vh, 240 - uw, 0);
			drawClipped(g, 0, 0, uw, vh, 240 - uw, 320 - vh);
    	    }
    	}
        }

    /**
     * Drops the buffer image and its Graphics.
     */
    public static void releaseBuffers() {
	bufferGraphics = null;
	buffer = null;
    }

    /**
     * Ranges are inclusive and clamped to the map. Buffer positions start at (start << 4) modulo
     * the buffer size and then advance one tile at a time, wrapping; for example, startY 23 with
     * bufferH 352 starts at 368 % 352 = 16.
     */
    private static void drawTileRange(int startX, int startY, int endX, int endY) { //渲染地图到地图缓冲里面
	if (startX < 0) startX = 0;
	if (startY < 0) startY = 0;
	if (endX >= instance.mapCols) endX = instance.mapCols - 1;
	if (endY >= instance.mapRows) endY = instance.mapRows - 1;
	// 缓冲坐标按 bufferW 和 bufferH 循环取模
	for (int y = startY, bufferY = (startY << 4) % bufferH; y <= endY; y++, bufferY = (bufferY
		+ instance.tileHeight)
		% bufferH) for (int x = startX, bufferX = (startX << 4) % bufferW; x <= endX; x++, bufferX = (bufferX
		+ instance.tileWidth)
		% bufferW) {
	    // 获取图块 ID，-1 表示空图块
	    int tileId = instance.layer0[y * instance.mapCols + x];
	    if (tileId != -1) tileId &= 0xFF;
	    if (tileId >= 0) {
			// 图块集索引
			int tileSheetIndex = (instance.tileSheetB[(tileId << 1)] & 255);
			byte flags = instance.tileSheetB[(tileId << 1) + 1];
	
			// 获取精灵信息
			int idx1 = (tileSheetIndex << 1);
			byte idx = instance.tileSheetA[idx1++];
			// Read as a signed byte but passed masked to 0..255 when drawn, while the sheet index
			// above is masked before use.
			byte frameIdx = instance.tileSheetA[idx1];
	
			// 绘制到缓冲图像
			sprites[idx].draw(bufferGraphics, (int) frameIdx & 255, bufferX, bufferY, 20, flags);
	    }
	}
    }


    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so that buffer point
     * (x, y) lands on screen point (dx, dy), then restores the full 240x320 clip.
     */
    private static void drawClipped(Graphics g, int x, int y, int w, int h, int dx, int dy) {
	g.setClip(dx, dy, w, h);
	g.drawImage(buffer, dx - x, dy - y, 20);
	g.setClip(0, 0, 240, 320);
    }

    public static int getPixelWidth() {
	return instance.pixelWidth;
    }

    public static int getPixelHeight() {
	return instance.pixelHeight;
    }

    public static int getTileWidth() {
	return instance.tileWidth;
    }

    public static int getTileHeight() {
	return instance.tileHeight;
    }

    /**
     * Forces the next buffered drawMap to repaint the whole visible range.
     */
    public static void markRedraw() {
	needsRedraw = true;
    }
}
