/*
 * Draws and runs a grid puzzle on a SurfaceView, with blocks that slide until they hit something,
 * and covers the title screen, pages of stage thumbnails, play, a cleared screen and a stage
 * editor. The screen shown depends on MainActivity's state code: 0 title, 1 stage select, 2 play,
 * 3 cleared, 4 edit-slot select, 5 editing. Touch handlers change the board, cursor, direction,
 * menus and undo history kept on the activity, then repaint through drawFrame or the activity's
 * renderer. A stage is a 401-byte record: one grid-size byte, then the cells row by row with x
 * varying fastest. Play stages come from assets, and edited ones are kept in private files named
 * "s" plus the stage number. surfaceCreated must run before the other methods, because it sets
 * res, scale, fieldSize, boardSize and the base bitmaps they all use.
 */
package com.zentetix;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PuzzleView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	
	/**
	 * run keeps redrawing while this is true and ends its loop as soon as it is false.
	 */
	boolean running;
	
	/**
	 * Piece images for board values 1, 2 and 3, in that order. loadPenBitmaps rescales them to the
	 * cell size of the current thumbnail.
	 */
	Bitmap[] pen = new Bitmap[3];
	/**
	 * Full-screen overlay for the current screen or menu, already scaled by context.scale.
	 * updateBackground and the menu open and close handlers replace it.
	 */
	Bitmap kasoru;
	/**
	 * Decoded and stretched to the screen in surfaceCreated, and drawn first in every frame.
	 */
	Bitmap background;
	/**
	 * Marker that drawFrame places beside the selected edit tool in state 5.
	 */
	Bitmap yajirusi;

	private float surfaceWidth, surfaceHeight;
	private float offsetX = 5, offsetY = 5;
	private float dragX = 0, dragY = 0;

	/**
	 * Stays null until surfaceCreated sets it, so every method that decodes resources relies on
	 * that callback having run.
	 */
	Resources res;

	/**
	 * The activity that owns all game state. This view reads and writes its fields directly
	 * instead of keeping copies.
	 */
	final MainActivity context;

	/**
	 * Takes the activity for game state and a separate Context for the View superclass, then
	 * registers for surface callbacks so that surfaceCreated can load the resources.
	 */
	public PuzzleView(MainActivity context, Context baseContext) 
	{
		super(baseContext);

		this.context = context;
		// SurfaceHolder.Callbackを有効にする 
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);			
	}
	
	// 画面更新
	private synchronized void drawFrame(SurfaceHolder holder) {
		// Shares the view's lock with every method that changes state, so the 100 ms loop in run
		// cannot paint while a touch handler is halfway through changing the board.
		Canvas canvas = holder.lockCanvas();
		// lockCanvas gives null while the surface is destroyed, as when the app is in the background.
		if(canvas == null) return;
		// The finally block always posts and unlocks the canvas, even when drawing throws. Without
		// it the surface would stay locked and no later frame could be drawn.
		try {
		// Clearing to black fills the bars left and right of the background when offsetLeft is
		// nonzero.
		canvas.drawColor(Color.BLACK);
		
		Paint paint = new Paint();
		paint.setStrokeWidth(6);
		paint.setColor(0xFF888888);		
		
		//背景
		canvas.drawBitmap(background,context.offsetLeft,0, paint);
		
		// Text sizes and positions here are in drawing units times context.scale. Touch
		// coordinates use twice these units, so a label drawn at scale*147 sits at 294 in
		// onTouchEvent, inside the 250–340 start band.
		paint.setTextSize(context.scale*20);
			// Title screen: overlay, title and menu labels. Their heights match the touch bands in
			// onTouchEvent, for example option at 275, which doubles to 550 and falls in the
			// 510–595 band.
			if(context.state == 0){
				//start
				canvas.drawBitmap(kasoru, context.offsetLeft, 0, paint);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setARGB(0xFF, 255, 255, 255);
				paint.setTypeface(context.typeface);
				
				paint.setTextSize(context.scale*60);
				
				// The title labels are centred on screenWidth/2 with no offsetLeft added, so they
				// are centred on the whole screen, not on the letterboxed background.
				canvas.drawText(context.getString(R.string.ice), context.screenWidth/2, context.scale*70, paint);
				

				paint.setTextSize(context.scale*45);
				canvas.drawText(context.getString(R.string.start), context.screenWidth/2, context.scale*147, paint);				
				canvas.drawText(context.getString(R.string.edit), context.screenWidth/2, context.scale*211, paint);
				canvas.drawText(context.getString(R.string.option), context.screenWidth/2, context.scale*275, paint);
				canvas.drawText(context.getString(R.string.finish), context.screenWidth/2, context.scale*405, paint);
				paint.setTextSize(context.scale*25);				
				canvas.drawText(context.getString(R.string.dev), context.screenWidth/2, context.scale*338, paint);

				//share				
				paint.setTextSize(context.scale*30);				
				canvas.drawText(context.getString(R.string.share), context.offsetLeft + context.screenWidth/5, context.scale*440, paint);		
			}
			//ステージセレクト
			else if(context.state == 1){
				// Stage select: the overlay, then the six-thumbnail page that buildFieldBitmap
				// prepared for the current pageStart.
				canvas.drawBitmap(kasoru, context.offsetLeft,0, paint);
				canvas.drawBitmap(context.selectBitmap,context.offsetLeft,0,paint);
			}
			//cleared
			else if(context.state == 3){
				// Cleared screen: the overlay moved down by 350*scale, with the board bitmap inset
				// by fieldSize/24 on both axes as in play.
				canvas.drawBitmap(kasoru, context.offsetLeft, context.scale*350, paint);
				canvas.drawBitmap(context.boardBitmap, context.offsetLeft + context.scale*context.fieldSize/24, context.scale*context.fieldSize/24, paint);
			}
			//エディットステージ選択
			else if(context.state == 4){
				// Edit-slot select: like stage select, plus each slot's label, which is "no data"
				// for an empty slot and empty for a filled one.
				canvas.drawBitmap(kasoru, context.offsetLeft, 0, paint);
				canvas.drawBitmap(context.selectBitmap, context.offsetLeft, 0, paint);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setARGB(255, 255, 255, 255);
				paint.setTypeface(context.typeface);
				paint.setTextSize(context.scale*20);
				// Labels use buildFieldBitmap's thumbnail origins plus fieldSize/8 - fieldSize/48.
				// With fieldSize 720 and boardSize 600, slot 0 starts at x 80, so its label is at
				// x 80+90-15 = 155, the middle of the 150-wide thumbnail.
				canvas.drawText(context.slotLabels[0], context.offsetLeft + context.fieldSize*1/9 + context.fieldSize*1/8 - context.fieldSize/48,
						context.fieldSize/12 + context.fieldSize/48 + context.fieldSize*1/8, paint);
				canvas.drawText(context.slotLabels[1], context.offsetLeft + context.fieldSize - context.fieldSize*1/9 - context.boardSize/4 + context.fieldSize*1/8 - context.fieldSize/48,
						context.fieldSize*1/9 + context.fieldSize*1/8, paint);
				canvas.drawText(context.slotLabels[2], context.offsetLeft + context.fieldSize*1/9 + context.fieldSize*1/8 - context.fieldSize/48,
						context.fieldSize/6 + context.boardSize/3 + context.fieldSize/48 + context.fieldSize*1/8, paint);
				canvas.drawText(context.slotLabels[3], context.offsetLeft + context.fieldSize - context.fieldSize*1/9 - context.boardSize/4 + context.fieldSize*1/8 - context.fieldSize/48,
						context.fieldSize/6 + context.boardSize/3 + context.fieldSize/48 + context.fieldSize*1/8, paint);
				canvas.drawText(context.slotLabels[4], context.offsetLeft + context.fieldSize*1/9 + context.fieldSize*1/8 - context.fieldSize/48,
						context.fieldSize/4 + context.boardSize/3*2 + context.fieldSize/48 + context.fieldSize*1/8, paint);
				canvas.drawText(context.slotLabels[5], context.offsetLeft + context.fieldSize - context.fieldSize*1/9 - context.boardSize/4 + context.fieldSize*1/8 - context.fieldSize/48,
						context.fieldSize/4 + context.boardSize/3*2 + context.fieldSize/48 + context.fieldSize*1/8, paint);
			}
			else if(context.state == 2 || context.state == 5){
				// Play and edit share the lowered overlay and the board bitmap. Only the labels
				// below differ.
				paint.setTextSize(context.scale*30);
				paint.setARGB(0xff, 255, 255, 255);
				paint.setTextAlign(Paint.Align.CENTER);
				
				//コマンドメニュー背景
				canvas.drawBitmap(kasoru, context.offsetLeft, context.scale*350,paint);				
				canvas.drawBitmap(context.boardBitmap, context.offsetLeft + context.scale*context.fieldSize/24, context.scale*context.fieldSize/24,paint);
				
				
				// Play shows the stage number counted from 1. Editing instead moves the marker to
				// the selected tool's row.
				if(context.state == 2)
					//ステージ番号
					canvas.drawText(context.currentStage + 1 +"", context.offsetLeft + context.screenWidth/9, context.scale*420, paint);
			


				else{	
					// Tools 1, 2 and 3 have rows at 395, 435 and 475, 40 units apart. Any other
					// tool value draws no marker.
					if(context.editTool == 1){
						canvas.drawBitmap(yajirusi, context.offsetLeft + context.scale*26, context.scale*395, paint);
					}
					else if(context.editTool == 2){	
						canvas.drawBitmap(yajirusi, context.offsetLeft + context.scale*26, context.scale*435, paint);
					}
					else if(context.editTool == 3){
						canvas.drawBitmap(yajirusi, context.offsetLeft + context.scale*26, context.scale*475, paint);
					}

					}
			

			}
			
						
			// When the retry menu is open, its labels replace the normal menu labels. The two are
			// never drawn together.
			if(context.retryMenu){
				//リトライメニュー
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setARGB(0xff, 255, 255, 255);
				
				paint.setTextSize(context.scale*30);		
				
				canvas.drawText(context.getString(R.string.prev), context.offsetLeft + context.scale*140, context.scale*470, paint);
				
				//Backモード
				canvas.drawText(context.getString(R.string.back), context.offsetLeft + context.scale*285, context.scale*470, paint);	
			}
			
			else if(context.menuOpen){
				//メニューモード
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setARGB(255, 255, 255, 255);
				paint.setTypeface(context.typeface);
				// In play mode the four labels sit over the touch bands: x 140 and 285 double to
				// 280 and 570, inside 145–425 and 435–710, and y 420 and 515 double to 840 and
				// 1030.
				if(context.state == 2){
					paint.setTextSize(context.scale*30);						
					canvas.drawText(context.getString(R.string.prev), context.offsetLeft + context.scale*140, context.scale*420, paint);
					canvas.drawText(context.getString(R.string.next), context.offsetLeft + context.scale*285, context.scale*420, paint);
					canvas.drawText(context.getString(R.string.again), context.offsetLeft + context.scale*140, context.scale*515, paint);
					canvas.drawText(context.getString(R.string.back), context.offsetLeft + context.scale*285, context.scale*515, paint);
				}else{
					// The edit menu labels use a smaller size in three columns. x 118, 213 and 310
					// double to 236, 426 and 620, which fall in the tool-cycle, shrink and grow
					// bands on top and the test, save and leave bands below.
					paint.setTextSize(context.scale*15);						
					canvas.drawText(context.getString(R.string.change), context.offsetLeft + context.scale*118, context.scale*414, paint);
					canvas.drawText(context.getString(R.string.small), context.offsetLeft + context.scale*213, context.scale*414, paint);
					canvas.drawText(context.getString(R.string.large), context.offsetLeft + context.scale*310, context.scale*414, paint);
					canvas.drawText(context.getString(R.string.solve), context.offsetLeft + context.scale*118, context.scale*514, paint);
					canvas.drawText(context.getString(R.string.save), context.offsetLeft + context.scale*213, context.scale*515, paint);
					canvas.drawText(context.getString(R.string.back), context.offsetLeft + context.scale*310, context.scale*515, paint);
				}
			}
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {	
		// Only stores the new surface size. Layout comes from the activity's screenWidth and
		// screenHeight.
		surfaceWidth = width;
		surfaceHeight = height;
	}
	
	/**
	 * Frees the overlay and background bitmaps and sets both fields to null. drawFrame draws
	 * background first, so surfaceCreated has to decode it again before the next frame.
	 */
	public void recycleBitmaps(){
		if(kasoru!=null){
			kasoru.recycle();
			kasoru = null;
		}
		if(background!=null){
			background.recycle();
			background = null;
		}

	}
	
	/**
	 * n is the slot from 0 to 5 on the current page, so the stage number is pageStart+n. From
	 * stage select it loads the asset stage and starts play. From edit-slot select it loads the
	 * saved file, or blanks the board, and opens the editor.
	 */
	public synchronized void enterStage(int n){
		context.currentStage = context.pageStart+n;
		context.moveCount = 0;
		if(context.state == 1){
			loadStageFromAssets(context.pageStart+n);
			context.state = 2;
		}else{
			context.modified = false;

			
			// A filled slot gets an empty label so that drawFrame's "no data" text no longer
			// covers it.
			if(context.fileExists("s"+(context.pageStart+n))){
				loadStage(context.pageStart+n);
				context.slotLabels[n] = "";
			}else{
				// An empty slot clears all 20×20 cells but keeps the gridSize left by the last
				// load.
				for(int k =0;k<20;k++)
					for(int h = 0; h<20; h++)
						context.board[k][h]=0;
			}
			
			context.state = 5;
			
		}
		// A missing file leaves gridSize at 0 after loadStage, and a zero size would make
		// boardSize/gridSize divide by zero, so the size falls back to 4.
		if(context.gridSize <= 0)
			context.gridSize = 4;
		
		// stageIndex is the stage that later saves, clear flags and resets act on.
		context.stageIndex = context.pageStart+n;	

		// The state has changed, so the overlay and board bitmap are rebuilt before this frame is
		// drawn.
		updateBackground();
		drawFrame(getHolder());
	}	
	
	/**
	 * Stores one move in the 500-entry ring buffer as [start x, start y, axis code, signed
	 * distance]. The codes are 1 for +x, 2 for -x, 3 for +y and 4 for -y, and 0 for a block that
	 * did not move, which undo and redo leave in place. Writing at historyPos
	 * drops any redo entries past it. The distance is cast to byte, which holds it for grids of up
	 * to 20 cells.
	 */
	public synchronized void recordMove(int x, int y){

		context.historyEnd = context.historyPos;
			// The start cell is the cursor, which is still on the block's original cell. x and y
			// are the cell where the slide stopped.
			context.history[context.historyEnd][0] = (byte) context.cursor[0];
			context.history[context.historyEnd][1] = (byte) context.cursor[1];
			// A slide changes only one axis, so the first nonzero difference picks the code. For
			// example, cursor (2,3) stopping at (0,3) gives code 2 and distance -2.
			if(x - context.cursor[0]>0){
				context.history[context.historyEnd][2] = 1;
				context.history[context.historyEnd][3] = (byte) (x - context.cursor[0]);
			}
			else if(x - context.cursor[0]< 0){
				context.history[context.historyEnd][2] = 2;
				context.history[context.historyEnd][3] = (byte) (x - context.cursor[0]);
			}
			else if(y - context.cursor[1] > 0){
				context.history[context.historyEnd][2] = 3;
				context.history[context.historyEnd][3] = (byte) (y - context.cursor[1]);
			}
			else if(y - context.cursor[1] < 0){
				context.history[context.historyEnd][2] = 4;
				context.history[context.historyEnd][3] = (byte) (y - context.cursor[1]);
			}
			else
				context.history[context.historyEnd][2] = 0;
		
			
			// After slot 499 the next write goes to slot 0, so the 501st move overwrites the
			// oldest entry.
			if(context.historyEnd < 499)
				context.historyEnd++;
			else
				context.historyEnd = 0;
			// historyPos is set equal to historyEnd, so redoMove has nothing to replay until an
			// undo moves historyPos back.
			context.historyPos = context.historyEnd;	
		
		
	}

	/**
	 * Being synchronized, wait releases this view's lock while it waits, so touch handlers can run
	 * between frames. An interrupt just ends the pause early.
	 */
	public synchronized void waitFor(long milliSeconds)
	{
		try {
			wait(milliSeconds);
		}catch (InterruptedException e){
		}
	}

	/**
	 * Copies only the grid's visible gridSize×gridSize cells into testBoard. markClear and the
	 * reset button copy them back after a test play.
	 */
	public synchronized void saveBoard(){
		for(int i = 0; i < context.gridSize; i++)
			for(int j = 0; j < context.gridSize; j++)
				context.testBoard[i][j] = context.board[i][j];
	}

	/**
	 * All 20×20 cells are zeroed first so that cells outside the new grid size read as empty.
	 */
	public synchronized void loadStageFromAssets(int stage){
		for(int i =0;i<20;i++){
			for(int j =0;j<20;j++){
				context.board[i][j] = 0;
			}
		}
		// 401 bytes hold one size byte plus up to 20×20 cells.
		byte[] b = new byte[401];
		AssetManager as  = res.getAssets();
		InputStream in;
		try {
			in = as.open("s"+stage+".txt");		
			
			in.read(b);
			in.close();
			// The first byte is the grid size. Cell (i,j) is at 1 + gridSize*j + i, so with
			// gridSize 5, cell (2,1) is byte 8.
			context.gridSize = b[0];
			for(int i = 0; i < context.gridSize; i++)
				for(int j = 0; j < context.gridSize; j++)
					context.board[i][j]=b[context.gridSize * j + i + 1];						

		} catch (IOException e) {
			// On a read failure the activity is told, and the board is left all zero.
			context.onStageLoadFailed();
		}
	}
	
	/**
	 * Reloads the current edit slot from its file, which also replaces context.board and gridSize.
	 * It then copies the cells, size and cleared flag into the backup fields and sets hasBackup so
	 * that restoreBackup will act.
	 */
	public synchronized void backupBoard(){
		loadStage(context.pageStart + context.editSlot);
		for(int h = 0; h<context.gridSize; h++)
			for(int j = 0; j<context.gridSize; j++)
				context.backupCells[h][j] = context.board[h][j];
		context.backupGridSize = context.gridSize;
		context.backupCleared = context.editCleared[context.pageStart+context.editSlot];
		context.hasBackup = true;
	}
	/**
	 * Same layout as loadStageFromAssets, read from the private file. It also counts cells with
	 * value 1 into penCount, which the editor uses to limit pen placement.
	 */
	public synchronized void loadStage(int stage){
		context.penCount = 0;
		for(int i =0;i<20;i++){
			for(int j =0;j<20;j++){
				context.board[i][j] = 0;
			}
		}
		byte[] b = new byte[401];
		try {
			FileInputStream fis = context.openFileInput("s"+stage);
			// If opening or reading fails, the error is logged and b stays all zero. gridSize then
			// becomes 0 and the loops leave the board empty.
			fis.read(b);
			fis.close();
		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException", e.getMessage());						
		} catch (IOException e) {
			Log.e("FileNotFoundException", e.getMessage());												
		}
		context.gridSize = b[0];
		for(int i = 0; i < context.gridSize; i++)
			for(int j = 0; j < context.gridSize; j++){
				context.board[i][j]=b[context.gridSize * j + i + 1];
				if(b[context.gridSize * j + i + 1] == 1)
					context.penCount++;
			}
	}
	
	/**
	 * Does nothing unless backupBoard has run. It then writes the backed-up layout back to the
	 * slot's file and rebuilds the thumbnail page.
	 */
	public synchronized void restoreBackup(){
		if(context.hasBackup){
		context.gridSize = context.backupGridSize;
		
		// A backed-up size below 4 counts as a failure, and the activity is told instead of the
		// board being restored.
		if(context.gridSize >= 4){
		for(int k = 0; k<context.gridSize; k++)
			for(int l = 0; l<context.gridSize; l++)
				context.board[k][l] = context.backupCells[k][l];
		context.editCleared[context.pageStart+context.editSlot] = context.backupCleared;
		writeStageFile(context.pageStart+context.editSlot);
		context.onEditStageSaved();
		buildFieldBitmap();
		drawFrame(getHolder());
		}else
			context.onRestoreFailed();
		}
	}
	/**
	 * Writes the current board as the given stage's file, the same as writeStageFile.
	 */
	public synchronized void saveStage(int stage){
		writeStageFile(stage);
	}
	
	/**
	 * Deletes the current slot's file. The rebuilt page then shows the slot as no data, because
	 * fileExists no longer finds it.
	 */
	public synchronized void clearCell(){
		Log.d("csv", "clearCell");
		context.deleteFile("s"+(context.pageStart + context.editSlot));
		buildFieldBitmap();
		drawFrame(getHolder());
	}
	
	/**
	 * The reverse of loadStage: size byte, then cells at 1 + gridSize*j + i. Bytes past
	 * gridSize²+1 stay zero. MODE_PRIVATE replaces any existing file.
	 */
	public synchronized void writeStageFile(int stage){
		byte[] b = new byte[401];
		b[0] = context.gridSize;
		for(int i = 0; i < context.gridSize; i++)
			for(int j = 0; j < context.gridSize; j++)
				b[context.gridSize * j + i + 1] = context.board[i][j];									
		try {
			FileOutputStream fos = context.openFileOutput("s"+stage, Context.MODE_PRIVATE);
			fos.write(b);
			fos.close();							

		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException", e.getMessage());						
		} catch (IOException e) {
			Log.e("IOException", e.getMessage());																
		}
	}
	
	/**
	 * Skips when historyPos is back at historyStart, or when historyPos is one past historyEnd.
	 * Otherwise it steps back one entry and moves that block from its end cell to its start cell.
	 */
	public synchronized void undoMove(){
		if(context.historyEnd +1 != context.historyPos && context.historyPos != context.historyStart){
		context.moveCount--;
		// Adding 500 before the modulo keeps the index nonnegative, so 0 steps back to 499.
		context.historyPos = (context.historyPos-1+500)%500;
		int xx = context.history[context.historyPos][0];
		int yy = context.history[context.historyPos][1];
		
		// Codes 2 and 4 store negative distances, so adding the distance gives the end cell for
		// every direction. Code 0 leaves the end cell equal to the start cell, and the block stays
		// where it is.
		if(context.history[context.historyPos][2] == 1)
			xx += context.history[context.historyPos][3];
		else if(context.history[context.historyPos][2] == 2)
			xx += context.history[context.historyPos][3];
		else if(context.history[context.historyPos][2] == 3)
			yy += context.history[context.historyPos][3];
		else if(context.history[context.historyPos][2] == 4)
			yy += context.history[context.historyPos][3];
		
		// The end cell's value is read before that cell is cleared. When the end cell and start
		// cell are the same, the value is written straight back.
		byte a = context.board[xx][yy];
		context.board[xx][yy] = 0;
		context.board[context.history[context.historyPos][0]][context.history[context.historyPos][1]] = a;
		
		}
	}
	
	public synchronized void redoMove(){
		// Replays the entry at historyPos, then advances it. undoMove steps back before reading,
		// so historyPos always points at the next entry redo would replay.
		if(context.historyEnd != context.historyPos){
			context.moveCount++;
			int xx = context.history[context.historyPos][0];
			int yy = context.history[context.historyPos][1];
		
			if(context.history[context.historyPos][2] == 1)
				xx += context.history[context.historyPos][3];
			else if(context.history[context.historyPos][2] == 2)
				xx += context.history[context.historyPos][3];
			else if(context.history[context.historyPos][2] == 3)
				yy += context.history[context.historyPos][3];
			else if(context.history[context.historyPos][2] == 4)
				yy += context.history[context.historyPos][3];
		
			// The block is moved from its start cell to its end cell, again by reading the value
			// before clearing the cell.
			byte a = context.board[context.history[context.historyPos][0]][context.history[context.historyPos][1]];
			context.board[context.history[context.historyPos][0]][context.history[context.historyPos][1]] = 0;
			context.board[xx][yy] = a;
			
			context.historyPos = (context.historyPos+1)%500;
		}
	}
	
	/**
	 * Undo and redo change only context.board, so the renderer rebuilds its board and redraws
	 * here.
	 */
	public synchronized void updateUndoState(){
		context.renderer.rebuildBoard();
		context.renderer.redraw();
	}
	
	/**
	 * In test mode the game goes back to edit-slot select and leaves test mode. Otherwise it goes
	 * to stage select.
	 */
	public synchronized void resetStage(){
		if(context.testMode){
			context.state = 4;
			context.testMode = false;
		}else
				context.state = 1;
				// Runs after either branch: rebuilds the overlay for the new state, clears the
				// direction, menus and all 500 history entries, and redraws.
				updateBackground();
				context.direction = 0;
				context.renderer.createBuffers();
				context.menuOpen = false;
				context.retryMenu = false;
				drawFrame(getHolder());
				
				//リセット
				for(int i = 0; i<500; i++)
					for(int j = 0; j<4; j++)
						context.history[i][j] = 0;

				context.historyEnd = 0;
				context.historyPos = 0;		
	}
	
	public synchronized void restartStage(){
		// Always returns to edit-slot select and clears history the same way resetStage does. The
		// editor's leave button uses it when there are no unsaved changes.
		context.state = 4;
		updateBackground();
		context.direction = 0;
		context.renderer.createBuffers();
		context.menuOpen = false;
		context.retryMenu = false;
		drawFrame(getHolder());
		
		//リセット
		for(int i = 0; i<500; i++)
			for(int j = 0; j<4; j++)
				context.history[i][j] = 0;

		context.historyEnd = 0;
		context.historyPos = 0;
	}
	
	/**
	 * Chooses and scales the overlay for the current state. States 1 and 4 also rebuild the
	 * thumbnail page. States 2 and 5 also rebuild the board bitmap and the renderer. In state 3,
	 * kasoru is left unchanged.
	 */
	public synchronized void updateBackground(){
		if(context.state == 0){
			kasoru = null;
			kasoru = BitmapFactory.decodeResource(res, R.drawable.title4);
			Matrix matrix = new Matrix();
			matrix.postScale(context.scale, context.scale);
			// createBitmap with the matrix returns a copy scaled by context.scale, and that copy
			// replaces the decoded image.
			kasoru = Bitmap.createBitmap(kasoru, 0, 0, kasoru.getWidth(), kasoru.getHeight(), matrix, false);
		}else if(context.state == 1 || context.state == 4){
			kasoru = null;
			kasoru = BitmapFactory.decodeResource(res, R.drawable.skasoru4);
			Matrix matrix = new Matrix();
			matrix.postScale(context.scale, context.scale);
			kasoru = Bitmap.createBitmap(kasoru, 0, 0, kasoru.getWidth(), kasoru.getHeight(), matrix, false);
			buildFieldBitmap();
		}
		else if(context.state == 2 || context.state == 5){
			// Setting historyStart to 0 makes slot 0 the point where undoMove stops stepping back.
			context.historyStart = 0;
			kasoru = null;
			if(context.state == 2)
				kasoru = BitmapFactory.decodeResource(res, R.drawable.kasoru1);
			else if(context.menuOpen)
					kasoru = BitmapFactory.decodeResource(res, R.drawable.kasoru6);
			else
				kasoru = BitmapFactory.decodeResource(res, R.drawable.kasoru4);
			Matrix matrix = new Matrix();
			matrix.postScale(context.scale, context.scale);
			kasoru = Bitmap.createBitmap(kasoru, 0, 0, kasoru.getWidth(), kasoru.getHeight(), matrix, false);
			buildBoardBitmap();
			context.renderer.rebuildBoard();
			context.renderer.redraw();
		}
	}
	
	/**
	 * Redraws the board background with one dot per cell. cellSize is boardSize/gridSize, for
	 * example 600/5 = 120. A stroke of cellSize-2 leaves a 2-pixel gap between cells.
	 */
	public synchronized void buildBoardBitmap(){
		context.boardBitmap = null;
		context.boardCanvas = null;
		// A fresh fieldSize-square bitmap and canvas replace the previous ones on every call.
		context.boardBitmap = Bitmap.createBitmap(context.fieldSize, context.fieldSize, Bitmap.Config.ARGB_8888);
		context.boardCanvas = new Canvas(context.boardBitmap);
		Paint paint = new Paint();
		paint.setStrokeWidth(context.baseSize);
		paint.setARGB(0xff, 144, 150, 195);

		int cellSize = context.boardSize / context.gridSize;

		
		
		paint.setStrokeWidth(cellSize - 2);
					
		for(int i = 0; i<context.gridSize; i++){
			for(int j = 0; j<context.gridSize; j++){
				// Each dot is centred in its cell. With cellSize 120, cell (1,2) gets a dot at
				// (180,300).
				context.boardCanvas.drawPoint(i*cellSize + cellSize/2, j*cellSize + cellSize/2, paint);
			}
		}		
	}
	
	/**
	 * Draws the current page's six stage thumbnails onto a screen-sized bitmap. To read each stage
	 * it loads it into context.board, so board and gridSize are left holding the last stage it
	 * loaded.
	 */
	public synchronized void buildFieldBitmap(){
		context.selectBitmap = null;
		context.selectCanvas = null;
		context.selectBitmap = Bitmap.createBitmap(context.screenWidth, context.screenHeight, Bitmap.Config.ARGB_8888);
		context.selectCanvas = new Canvas(context.selectBitmap);
		Paint paint = new Paint();
		paint.setTypeface(context.typeface);

		// Each thumbnail is a quarter of the board's width, for example 150 for boardSize 600.
		int thumbnailSize = context.boardSize / 4;

		paint.setStrokeWidth(thumbnailSize);
		paint.setTextSize(thumbnailSize/4);
		paint.setARGB(0xff, 144, 150, 195);

		// Two columns: one a ninth of fieldSize from the left edge, and one mirrored from the
		// right. With fieldSize 720 and boardSize 600, the columns start at x 80 and 490 and the
		// rows at y 75, 335 and 595.
		int wx1 = context.fieldSize*1/9;
		int wx2 = context.fieldSize - context.fieldSize*1/9 - thumbnailSize;

		int wy1 = context.fieldSize/12 + context.fieldSize/48;
		int wy2 = context.fieldSize/6 + context.boardSize/3 + context.fieldSize/48;
		int wy3 = context.fieldSize/4 + context.boardSize/3*2 + context.fieldSize/48;
		
		int x = 0;
		int y = 0;
		
		for(int stageselect = 0; stageselect <6; stageselect++){
			if(context.state == 1)
				loadStageFromAssets(context.pageStart + stageselect);
			// In edit-slot select only slots with a saved file are loaded. A slot without a file
			// is skipped by the next check and labelled no data.
			if(context.state == 4){
				if(context.fileExists("s"+(context.pageStart+stageselect))){
				loadStage(context.pageStart+stageselect);
				context.slotLabels[stageselect] = "";
			}
			}
			if(context.state == 1 || context.fileExists("s"+(context.pageStart+stageselect))){
				switch(stageselect){
				case 0:
					x = wx1;
					y = wy1;
					break;
				case 1:
					x = wx2;
					y = wy1;
					break;
				case 2:
					 x = wx1;
					 y = wy2;
					break;
				case 3:
					 x = wx2;
					 y = wy2;
					break;
				case 4:
					 x = wx1;
					 y = wy3;
					break;
				case 5:
					 x = wx2;
					 y = wy3;
					break;
				}
				// Thumbnail cell size. For example, with boardSize 600 and a 5-wide grid,
				// thumbnailSize is 150 and cellSize is 30.
				int cellSize = thumbnailSize / context.gridSize;

				// The pieces are decoded and rescaled for every slot, because each stage can have
				// a different gridSize.
				loadPenBitmaps();
				paint.setStrokeWidth(cellSize - 2);					
				for(int i = 0; i<context.gridSize; i++){
					for(int j = 0; j<context.gridSize; j++){
						// Each cell gets a background dot, then the piece image for values 1 to 3,
						// drawn at the cell's top-left corner. Value 0 shows only the dot.
						context.selectCanvas.drawPoint(i*cellSize + x +cellSize/2, j*cellSize + y +cellSize/2, paint);

						
						if(context.board[i][j] ==1 ){
							context.selectCanvas.drawBitmap(pen[0], x+cellSize*i, y+cellSize*j, paint);
						}
						else if(context.board[i][j] ==2){
							context.selectCanvas.drawBitmap(pen[1], x+cellSize*i, y+cellSize*j, paint);
						}
						else if(context.board[i][j] ==3){
							context.selectCanvas.drawBitmap(pen[2], x+cellSize*i, y+cellSize*j, paint);
						}						
						}
				}				
				
				// The stage number counted from 1 sits above and left of the thumbnail. The
				// cleared or not-cleared text sits below it, at 8/7 of the thumbnail size.
				context.selectCanvas.drawText(context.getString(R.string.stage)+" "+ (context.pageStart+stageselect +1), x - (thumbnailSize)/5, y -thumbnailSize/10, paint);						
				if(context.state == 1){
					if(context.stageCleared[context.pageStart+stageselect])
						context.selectCanvas.drawText(context.getString(R.string.clear), x - (thumbnailSize)/5, y + thumbnailSize*8/7, paint);
					else
						context.selectCanvas.drawText(context.getString(R.string.noclear), x - (thumbnailSize)/5, y + thumbnailSize*8/7, paint);
				}else{
					// Edit slots use editCleared, the flag markClear sets in test mode, rather
					// than the play-mode stageCleared.
					if(context.editCleared[context.pageStart+stageselect])
						context.selectCanvas.drawText(context.getString(R.string.clear), x - (thumbnailSize)/5, y + thumbnailSize*8/7, paint);
					else
						context.selectCanvas.drawText(context.getString(R.string.noclear), x - (thumbnailSize)/5, y + thumbnailSize*8/7, paint);
				}
			}else
				context.slotLabels[stageselect] = context.getString(R.string.nodata);
		}
	}
	
	public void loadPenBitmaps(){
		pen[0] = BitmapFactory.decodeResource(res, R.drawable.pen6);
		pen[1] = BitmapFactory.decodeResource(res, R.drawable.pen5);
		pen[2] = BitmapFactory.decodeResource(res, R.drawable.iwa2);
		Matrix matrix = new Matrix();
		
		// The scale is the thumbnail cell size minus 2, divided by 22. With boardSize 600 and
		// gridSize 5 that is (30-2)/22, about 1.27.
		context.pieceScale =  ((float)context.boardSize / (4*context.gridSize) - 2) / 22;
		
		matrix.postScale(context.pieceScale, context.pieceScale);
		for(int i = 0; i < 3; i++)
			pen[i] = Bitmap.createBitmap(pen[i], 0, 0, pen[i].getWidth(), pen[i].getHeight(), matrix, false);
	}
	
	
	/**
	 * A stage is cleared when two cells with value 1 touch. Each cell inside the grid is checked
	 * against its right and lower neighbour, then the column and row with index gridSize are
	 * checked. Every match calls markClear and sets state 3.
	 */
	public void checkClear(){
		Log.d("csv", "checkClear()");
		for(int i = 0; i<context.gridSize; i++){
			for(int j = 0; j<context.gridSize; j++){
				if(context.board[i][j]==1){
					if(context.board[i+1][j]==1 || context.board[i][j+1] == 1){
						context.cleared = true;
						markClear();
						context.state = 3;
					}
				}
			}
			
		}
		for(int j =0; j<context.gridSize; j++){
			if(context.board[j][context.gridSize]==1 && context.board[j+1][context.gridSize]==1){
				context.cleared = true;
				markClear();
				context.state = 3;
			}
		}
		for(int i =0; i<context.gridSize; i++){
			if(context.board[context.gridSize][i]==1 && context.board[context.gridSize][i+1]==1){
				context.cleared = true;
				markClear();
				context.state = 3;
			}
		}
		
	}
	
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event){
		boolean handled = false;
		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
				
			// The touch is converted to touch units: offsetLeft is removed, then the value is
			// multiplied by 2/scale. With scale 1.5 and no offset, a press at pixel 300 becomes
			// 400. All the bands below use these units.
			float x =  (event.getX() - context.offsetLeft) * 2/context.scale;
			float y = event.getY() * 2/context.scale;
			
			// The title menu is one column of bands between x 165 and 560. The row of three
			// buttons along the bottom is tested separately afterwards.
			if(context.state == 0){
				//Start Button
				if(x > 165 && x < 560){
					//普通のスタート
					if(y > 250 && y < 340){
						context.state = 1;
						context.pageStart = context.playPage;
						updateBackground();
						drawFrame(getHolder());
						
					}
					//エディット
					else if(y > 380 && y < 470){
						context.state = 4;
						context.pageStart = context.editPage;
						updateBackground();
						drawFrame(getHolder());

					}
					
					//オプション
					else if(y > 510 && y < 595){
						context.openOptions();
					}
					//開発者のページ
					else if(y > 640 && y < 725){
						// Opens the developer's store page in whatever app handles ACTION_VIEW for
						// the link.
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Developer"));
						context.startActivity(intent);
					}
					//finish
					else if(y > 770 && y < 855){
						context.finish();
					}
				}
				
				//下段のボタン
				if(y > 895 && y < 1065){
					if(x > 75 && x < 240){
						context.onBottomLeftButton();
					}
					else if(x > 280 && x < 445){
						context.onBottomCenterButton();
					}
					else if(x > 490 && x < 655){
						context.onBottomRightButton();
					}
				}
			}else if(context.state == 1 || context.state == 4){
					//stage1
					if(x > 40 && x < 270){
						if(y > 45 && y < 275){
							if(context.state == 4){
								context.editSlot = 0;
								context.penCount = 0;
								context.openEditMenu();
							}
							else {
								enterStage(0);
							}
						}
						else if(y > 300 && y < 530){
							
							if(context.state == 4){
								context.editSlot = 2;
								context.penCount = 0;
								context.openEditMenu();
								
							}
							else {
								enterStage(2);
							}
						}
						else if(y > 565 && y < 795){
							
							if(context.state == 4){
								context.editSlot = 4;
								context.penCount = 0;
								context.openEditMenu();
							}
							else {
								enterStage(4);
							}
						}
					}
					else if(x > 450 && x < 680){
						if(y > 45 && y < 275){
							
							if(context.state == 4){
								context.editSlot = 1;
								context.penCount = 0;
								context.openEditMenu();
							}
							else {
								enterStage(1);
							}
						}
						else if(y > 300 && y < 530){
							
							if(context.state == 4){
								context.editSlot = 3;
								context.penCount = 0;
								context.openEditMenu();
							}
							else {
								enterStage(3);
							}
						}
						else if(y > 565 && y < 795){
							if(context.state == 4){
								
								context.editSlot = 5;
								context.penCount = 0;
								context.openEditMenu();
							}
							else {
								enterStage(5);
							}
						}					
					}
					

				
				//ページ送り
				if(y > 870 && y < 990){
					//left side
					if(x < 355){
						//Back
						if(context.pageStart > 0){
							context.pageStart-=6; 
							updateBackground();
							drawFrame(getHolder());
						}
					}else if(x > 365 && context.pageStart+6 < 300){
							// In play, moving forward also needs the next page to start below
							// stageLimit and clearedCount to be at least pageStart+3. For example,
							// going from the page at 6 to the page at 12 needs 9 cleared stages;
							// with fewer, the locked message is shown.
							if((context.state == 1 && context.pageStart + 6 < context.stageLimit) || context.state == 4){
								if(context.state == 1){
									if(context.clearedCount >= context.pageStart+3){
										context.pageStart+=6;
										updateBackground();
										drawFrame(getHolder());
									}
									else {
										context.showLockedMessage();
									}
							}else{
								context.pageStart+=6;
								updateBackground();
								drawFrame(getHolder());
							}			
						
						
						}
					}		
				}
				
				//BackButton
				else if(y > 995){
					// Remembers the page separately for play and edit, so the next visit from the
					// title opens on the same page.
					if(context.state == 1)
						context.playPage = context.pageStart;
					else
						context.editPage = context.pageStart;
					context.state = 0;
					updateBackground();
					drawFrame(getHolder());
				}
			}
			else if(context.state == 2){
				if(context.inputEnabled){
					//盤面をタッチ
					if(y > 60 && y < 660){
						if(x > 60 && x < 660){
							context.holding = false;
							// The board spans 600 touch units starting at 60. With gridSize 5, x
							// 300 gives (240×5)/600 = cell 2. Touching value 1 or 2 starts a drag,
							// and touching anything else clears the direction.
							context.cursorX = (int) ((x - 60) * context.gridSize) / 600;
							context.cursorY = (int) ((y - 60) * context.gridSize) / 600;
							context.cursor[0] = context.cursorX;
							context.cursor[1] = context.cursorY;
							if(context.board[context.cursorX][context.cursorY] != 1 && context.board[context.cursorX][context.cursorY] != 2)
								context.direction = 0;
							else
								context.dragging = true;
							context.renderer.redraw();
						}
					}
					else if(y > 730 && y < 1135){
					// With the menu open, the bottom panel holds undo and redo on top, and reset
					// and leave below.
					if(context.menuOpen){
						if(y > 725 && y < 925){
						if(x > 145 && x < 425){
							//Undo
							undoMove();
							updateUndoState();
						}
						
						else if(x > 435 && x < 710){
							//Redo
							redoMove();
							updateUndoState();
						}
						}
						else if(y > 935 && y < 1140){
							//Reset
							if(x >145 && x<425){
								// Reset reloads the asset stage, or in test mode the edited layout
								// saved in testBoard, and moves historyPos back to 0.
								context.moveCount = 0;
								if(!context.testMode)
									loadStageFromAssets(context.stageIndex);
								else{
									for(int i = 0; i < context.gridSize; i++)
										for(int j = 0; j < context.gridSize; j++)
											context.board[i][j] = context.testBoard[i][j];
								}
									updateBackground();
									context.menuOpen = false;
									context.historyPos = 0;
									drawFrame(getHolder());
									context.renderer.redraw();
							}
							else if(x > 435 && x < 710){
								resetStage();
							}
						}
						//メニューを閉じる
						if(x > 15 && x < 140 && y > 1030){
							context.menuOpen = false;
							kasoru = null;
							kasoru = BitmapFactory.decodeResource(res, R.drawable.kasoru1);
							Matrix matrix = new Matrix();
							matrix.postScale(context.scale, context.scale);
							kasoru = Bitmap.createBitmap(kasoru, 0, 0, kasoru.getWidth(), kasoru.getHeight(), matrix, false);
							drawFrame(getHolder());
						}
					
					}
					else{
					// The pad is split by the two diagonals through (365,895). For y < 1260 - x
					// and y < x + 530 the tap means up. For example, (365,800) is above both
					// lines. When not holding, the cursor moves; when holding, a direction is
					// chosen instead.
					if(x > 155 && x < 565){
						//斜めゾーンを判定							
						if(y <  365 + 895 - x){
							//上
							if(y < x - 365 + 895){
								if(!context.holding){
									context.direction = 0;
									// The cursor wraps around, so moving up from row 0 with
									// gridSize 5 goes to row 4. Direction codes are 1 right, 2
									// left, 3 down and 4 up.
									context.cursorY = (context.cursorY-1+context.gridSize)%context.gridSize;
									context.cursor[0] = context.cursorX;				
									context.cursor[1] = context.cursorY;
								}else				
									context.direction = 4;
							}
							//左
							else{
								if(!context.holding){
									context.direction = 0;
									context.cursorX = (context.cursorX-1+context.gridSize)%context.gridSize;
									context.cursor[0] = context.cursorX;				
									context.cursor[1] = context.cursorY;
								}else
									context.direction = 2;
							}
						}else{
							//右
							if(y < x - 365 + 895){
								if(!context.holding){
									context.direction = 0;
									context.cursorX = (context.cursorX+1)%context.gridSize;
									context.cursor[0] = context.cursorX;				
									context.cursor[1] = context.cursorY;
								}else
									context.direction = 1;
							}
							//下
							else{
								if(!context.holding){
									context.direction = 0;
									context.cursorY = (context.cursorY+1)%context.gridSize;
									context.cursor[0] = context.cursorX;				
									context.cursor[1] = context.cursorY;
								}else
									context.direction = 3;
							}
						}
					}
					//triangle right
					else if(x > 575 && x < 700){
						if(y < 930){
							if(context.holding){
								context.dragging = false;
								context.holding = false;
								
								//ブロックを動かす。
								moveBlock();
							}
							else if(context.board[context.cursor[0]][context.cursor[1]] ==1 || context.board[context.cursor[0]][context.cursor[1]] ==2){
								context.holding = true;}
							
						}else if(y > 935){
							if(context.holding){
								context.direction = 0;
								context.holding = false;
							}

						}
					}
					//メニューを開く
					else if(x > 15 && x < 140 && y > 1030){
						context.menuOpen = true;
						kasoru = null;
						
						kasoru = BitmapFactory.decodeResource(res, R.drawable.kasoru3);
						Matrix matrix = new Matrix();
						matrix.postScale(context.scale, context.scale);
						kasoru = Bitmap.createBitmap(kasoru, 0, 0, kasoru.getWidth(), kasoru.getHeight(), matrix, false);
						drawFrame(getHolder());
					}
					// Redraws after every tap in the pad area that does not hit the open-menu
					// band, because the cursor or direction may have changed.
					context.renderer.redraw();
					}
					}
				}
				
			}
			else if(context.state == 3){
				//Retry
				if(context.retryMenu){
					// The left button puts back boardBeforeFall, the board as it was before the
					// block slid off, and returns to play. The right button leaves through
					// resetStage.
					if(y > 725 && y < 1140){
						if(x > 145 && x < 425){
							context.retryMenu = false;
							context.menuOpen = false;
							context.state = 2;
							kasoru = null;
							kasoru = BitmapFactory.decodeResource(res, R.drawable.kasoru1);
							Matrix matrix = new Matrix();
							matrix.postScale(context.scale, context.scale);
							kasoru = Bitmap.createBitmap(kasoru, 0, 0, kasoru.getWidth(), kasoru.getHeight(), matrix, false);	
							for(int i = 0;i<20;i++)
								for(int j = 0; j<20;j++)
									context.board[i][j] = context.boardBeforeFall[i][j];
							buildBoardBitmap();
							drawFrame(getHolder());
							context.renderer.rebuildBoard();
							context.renderer.redraw();
						}
						else if(x > 435 && x < 710){
							resetStage();
						}
					}	
				}
				//Stage Select And again
				else{
					
					if(!context.testMode){
					// Outside test mode, from stage index 24 onward while promptState is 0,
					// nextInt(10) <= 5 shows the prompt about 6 times in 10 before leaving.
					if(context.stageIndex >= 24 && context.random.nextInt(10) <= 5 && context.promptState == 0){
						context.showPrompt();
					}
					}
					resetStage();
				}
			}
			
			else if(context.state == 5 && context.inputEnabled){
				//盤面をタッチ
				if(y > 60 && y < 660){
					if(x > 60 && x < 660){
						context.holding = false;
						context.cursorX = (int) ((x - 60) * context.gridSize) / 600;
						context.cursorY = (int) ((y - 60) * context.gridSize) / 600;
						context.cursor[0] = context.cursorX;
						context.cursor[1] = context.cursorY;
						if(context.board[context.cursorX][context.cursorY] != 1 && context.board[context.cursorX][context.cursorY] != 2)
							context.direction = 0;
						else
							context.dragging = true;
						context.renderer.redraw();
					}
				}
				else if(context.menuOpen){
					if(y > 725 && y < 925){
						// Cycles the tool 1 → 2 → 3 → 1. Any other value also goes to 1.
						if(x > 145 && x < 335){
							if(context.editTool == 1)
								context.editTool = 2;
							else if(context.editTool == 2)
								context.editTool = 3;
							else
								context.editTool = 1;
							drawFrame(getHolder());
						}else if(x > 340 && x < 525){
							//size -
							if(context.gridSize > 4){
								context.editCleared[context.stageIndex] = false;
								context.modified = true;
								context.gridSize--;
								for(int i = 0; i<20; i++){
									for(int j = 0; j<20; j++){
										if((i >= context.gridSize || j >= context.gridSize) && context.board[i][j]==1){
										context.board[i][j] = 0;
										context.penCount--;
										}
									}
								}
								updateBackground();
								buildBoardBitmap();
								drawFrame(getHolder());
								context.renderer.rebuildBoard();
							}
						}else if(x > 530 && x < 720){
							//size +
							if(context.gridSize < 20){
								context.editCleared[context.stageIndex] = false;
								context.modified = true;
								context.gridSize++;
								updateBackground();
								buildBoardBitmap();
								drawFrame(getHolder());
								context.renderer.rebuildBoard();
							}
						}
					}else if(y > 935 && y < 1140){
						
						if(x > 145 && x < 335){
							//test
							for(int i = 0; i<20; i++){
								for(int j = 0; j<20; j++){
									if(i >= context.gridSize || j >= context.gridSize)
										context.board[i][j] = 0;
								}
							}
							context.dragging = false;
							
							saveBoard();
							context.state = 2;
							context.menuOpen = false;
							context.testMode = true;
							updateBackground();
							drawFrame(getHolder());
						}else if(x > 340 && x < 525){
							//save
							context.modified = false;
							writeStageFile(context.stageIndex);
						}
						else if(x > 530 && x < 720){
							// Leaving with unsaved changes asks the activity to confirm. With no
							// changes it goes straight back to edit-slot select.
							if(context.modified){
								context.confirmDiscard();
							}else{
								restartStage();
							}
						}
					}
					//メニューを閉じる
					if(x > 15 && x < 140 && y > 1030){
						context.menuOpen = false;
						kasoru = null;
						kasoru = BitmapFactory.decodeResource(res, R.drawable.kasoru4);
						Matrix matrix = new Matrix();
						matrix.postScale(context.scale, context.scale);
						kasoru = Bitmap.createBitmap(kasoru, 0, 0, kasoru.getWidth(), kasoru.getHeight(), matrix, false);
						drawFrame(getHolder());
					}
				}
				else{
				// Same diagonal pad as in play. In the editor it only moves the cursor, because
				// nothing sets holding here.
				if(y > 730 && y < 1135){
				if(x > 155 && x < 565){
					//斜めゾーンを判定							
					if(y <  365 + 895 - x){
						//上
						if(y < x - 365 + 895){
							if(!context.holding){
								context.direction = 0;
								context.cursorY = (context.cursorY-1+context.gridSize)%context.gridSize;
								context.cursor[0] = context.cursorX;				
								context.cursor[1] = context.cursorY;
							}else				
								context.direction = 4;
						}
						//左
						else{
							if(!context.holding){
								context.direction = 0;
								context.cursorX = (context.cursorX-1+context.gridSize)%context.gridSize;
								context.cursor[0] = context.cursorX;				
								context.cursor[1] = context.cursorY;
							}else
								context.direction = 2;
						}
					}else{
						//右
						if(y < x - 365 + 895){
							if(!context.holding){
								context.direction = 0;
								context.cursorX = (context.cursorX+1)%context.gridSize;
								context.cursor[0] = context.cursorX;				
								context.cursor[1] = context.cursorY;
							}else
								context.direction = 1;
						}
						//下
						else{
							if(!context.holding){
								context.direction = 0;
								context.cursorY = (context.cursorY+1)%context.gridSize;
								context.cursor[0] = context.cursorX;				
								context.cursor[1] = context.cursorY;
							}else
								context.direction = 3;
						}
					}
				}
				//triangle right
				else if(x > 575 && x < 700){
					if(y < 930){
						// Tool 1 is limited to two value-1 cells in total, counted by penCount.
						// Overwriting a pen cell gives back its count first. The other tools can
						// always be placed.
						if(context.penCount <2 || context.editTool != 1){
							
						if(context.board[context.cursor[0]][context.cursor[1]]==1){
							context.penCount--;
							
						}
						
						
						context.board[context.cursor[0]][context.cursor[1]] = context.editTool;
						if(context.editTool == 1)
							context.penCount++;
						context.renderer.rebuildBoard();
						
						
						// Every edit resets the slot's cleared flag and marks the stage modified,
						// so leaving will ask for confirmation.
						context.editCleared[context.stageIndex] = false;
						context.modified = true;
						}
						else 
							context.showPenLimit();
					}else if(y > 935){
						// The lower half erases the cursor cell, first giving back the pen count
						// if the cell held a 1.
						if(context.board[context.cursor[0]][context.cursor[1]]==1)
							context.penCount--;
						context.board[context.cursor[0]][context.cursor[1]] = 0;
						context.renderer.rebuildBoard();
						context.editCleared[context.stageIndex] = false;
						context.modified = true;
					}
				}
				//メニューを開く
				else if(x > 15 && x < 140 && y > 1030){
					context.menuOpen = true;
					kasoru = null;
					kasoru = BitmapFactory.decodeResource(res, R.drawable.kasoru6);
					Matrix matrix = new Matrix();
					matrix.postScale(context.scale, context.scale);
					kasoru = Bitmap.createBitmap(kasoru, 0, 0, kasoru.getWidth(), kasoru.getHeight(), matrix, false);
					drawFrame(getHolder());
				}
				}
				context.renderer.redraw();
				}
			}
			handled = true;
		}else if(event.getAction() == MotionEvent.ACTION_MOVE){
			//MOVE
			float x = event.getX();
			float y = event.getY();
			
			// Unlike a touch down, a move stays in pixels, as the cell bounds below are drawn ones.
			if(context.inputEnabled){	
				if(context.state == 2){
					if(context.dragging){
					int cellLeft = (int) (context.offsetLeft + context.scale*context.fieldSize/24 + context.cursor[0] * context.boardSize / context.gridSize);
					int cellTop = (int) (context.scale*context.fieldSize/24 + context.cursor[1] * context.boardSize / context.gridSize);
					//左上を(0,0)とした座標。
					
					if(x > cellLeft && x < cellLeft + context.boardSize / context.gridSize && y > cellTop && y < cellTop+context.boardSize / context.gridSize){
						context.previousDirection = context.direction;
						context.direction = 0;
					}
					//triangle judge
					else{
					if(y < -x +  
							(context.offsetLeft+context.scale*context.fieldSize/24 + context.cursor[0] * context.boardSize / context.gridSize + context.boardSize / (2*context.gridSize)) + 
							(context.scale*context.fieldSize/24 + context.cursor[1] * context.boardSize / context.gridSize + context.boardSize / (2*context.gridSize))){
						//上か左
						if(y < x -  (context.offsetLeft+context.scale*context.fieldSize/24 + context.cursor[0] * context.boardSize / context.gridSize + context.boardSize / (2*context.gridSize)) + 
								(context.scale*context.fieldSize/24 + context.cursor[1] * context.boardSize / context.gridSize + context.boardSize / (2*context.gridSize))){
							//上
							context.previousDirection = context.direction;
							context.direction = 4;
						}
						//左
						else{
							context.previousDirection = context.direction;
							context.direction = 2;
						}
						
					}else{
						//右か下
						if(y < x -  (context.offsetLeft+context.scale*context.fieldSize/24 + context.cursor[0] * context.boardSize / context.gridSize + context.boardSize / (2*context.gridSize)) + 
								(context.scale*context.fieldSize/24 + context.cursor[1] * context.boardSize / context.gridSize + context.boardSize / (2*context.gridSize))){
							//右
							context.previousDirection = context.direction;
							context.direction = 1;
						}
						//下
						else{
							context.previousDirection = context.direction;
							context.direction = 3;
						}
						
					}
					}
					
					// The renderer redraws only when the direction actually changed, not on every
					// move event.
					if(context.previousDirection != context.direction){
						context.renderer.redraw();
					}
				}
				}
			}
			handled = true;
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			//ブロックを動かす。
			if(context.dragging && context.direction > 0){
				moveBlock();
			}
			// The drag ends with the touch, whether or not it started a slide.
			context.dragging = false;
			handled = true;
		}
		return handled;
	}
	
	/**
	 * In test mode it marks the edit slot cleared, puts back the layout saved before the test
	 * moves, and saves it to the file. In play, only the stage's first clear raises clearedCount,
	 * the count that unlocks pages.
	 */
	public void markClear(){
		Log.d("csv","clear");
		if(context.testMode){
			context.editCleared[context.stageIndex] = true;
			for(int i = 0; i < context.gridSize; i++)
				for(int j = 0; j < context.gridSize; j++)
					context.board[i][j] = context.testBoard[i][j];
			writeStageFile(context.stageIndex);
			context.onEditStageSaved();
		}else{
			if(!context.stageCleared[context.stageIndex]){
				context.stageCleared[context.stageIndex] = true;
				context.clearedCount++;
			}
			context.onStageCleared();
			
		}
		context.resultText = context.getString(R.string.clear);
	}
	
	/**
	 * Puts in a different overlay, scaled like the others, and redraws at once.
	 */
	public synchronized void loadMenuImage(){
		kasoru = null;
		kasoru = BitmapFactory.decodeResource(res, R.drawable.kasoru7);
		Matrix matrix = new Matrix();
		matrix.postScale(context.scale, context.scale);
		kasoru = Bitmap.createBitmap(kasoru, 0, 0, kasoru.getWidth(), kasoru.getHeight(), matrix, false);
		drawFrame(getHolder());
	}
	
	/**
	 * Counts a move on every call. It then slides the block at the cursor one cell at a time in
	 * the current direction, until it reaches a nonzero cell or steps past the edge.
	 */
	public synchronized void moveBlock(){

		Log.d("cv","idou");
		//移動判定
		
		context.moveCount++;
		
		
			//blockが選択ずみ(触れた)
			if(context.board[context.cursor[0]][context.cursor[1]]==1 || context.board[context.cursor[0]][context.cursor[1]]==2){
				// Suppose gridSize is 5, a block at (0,2) moves right, and there is an obstacle at
				// (3,2). xx goes through 1, 2 and 3, stops on the obstacle and backs off to 2.
				// With no obstacle, xx reaches 4 and then sets fellOff.
				int xx = context.cursor[0], yy = context.cursor[1];	
				int cellSize = context.boardSize / context.gridSize;
			
			// 1:右 2:左 3:下 4:上
			if(context.direction == 1){
				if(xx < context.gridSize - 1)
					xx++;
				else
					context.fellOff = true;
			}else if(context.direction == 2){
				if(xx>0)
					xx--;
				else
					context.fellOff = true;
			}
			else if(context.direction == 4){
				if(yy>0)
					yy--;
				else
					context.fellOff= true;
			}
			else if(context.direction == 3){
				if(yy < context.gridSize - 1)
					yy++;
				else
					context.fellOff = true;
			}
			
			//壁or障害物に当たるまで繰り返す。
			while(!context.fellOff){
				//壁、障害物を発見
				if(context.board[xx][yy]!=0){
					break;
				}
				
				if(context.direction == 1){
					if(xx < context.gridSize - 1)
						xx++;
					else
						context.fellOff = true;
				}else if(context.direction == 2){
					if(xx>0)
						xx--;
					else
						context.fellOff = true;
				}
				else if(context.direction == 4){
					if(yy>0)
						yy--;
					else
						context.fellOff = true;
				}
				else if(context.direction == 3){
					if(yy < context.gridSize - 1)
						yy++;
					else
						context.fellOff = true;
				}				
			}
			
			//盤面の外に落ちた
			if(context.fellOff){
				// Before a fall the board is copied to boardBeforeFall, which the retry button
				// puts back. The target is moved one more cell past the edge, for example x 5 on a
				// 5-wide grid.
				for(int i = 0;i<20;i++)
					for(int j = 0; j<20;j++)
						context.boardBeforeFall[i][j] = context.board[i][j];
				if(context.direction == 1)
					xx++;
				else if(context.direction == 2)
					xx--;
				else if(context.direction == 4)
					yy--;
				else if(context.direction == 3)
					yy++;
							
				context.targetPixelX = xx * cellSize;
				context.targetPixelY = yy * cellSize;
			}else{
			//ぶつかった位置の一つ手前で止まる
			if(xx != context.cursor[0] || yy != context.cursor[1]){
				if(context.direction == 1){
					xx--;
					
				}else if(context.direction == 2){
					xx++;
					
				}
				else if(context.direction == 4){
					yy++;
					
				}
				else if(context.direction == 3){
						yy--;
					
				}				
			}
			context.targetPixelX = xx * cellSize;
			context.targetPixelY = yy * cellSize;
			context.targetCellX = xx;
			context.targetCellY = yy;
						
			// Only a slide that stays on the board goes into the undo history. A fall is not
			// recorded.
			recordMove(xx, yy);
			}
			context.renderer.pickUp();	
			}
	}
	
	
	/**
	 * Redraws about every 100 ms while running. Any exception from drawing is ignored so the loop
	 * keeps going.
	 */
	@Override
	public void run() {
		while(running) {
			// The wait releases the lock, so touches are handled between frames.
			this.waitFor(100);
			// キャンバスに書き込み
			try{
				drawFrame(getHolder());
				Log.v("SurfaceViewSample3", "run");
			}catch(Exception e){}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		context.typeface = Typeface.createFromAsset(getContext().getAssets(), "DQ.TTF");
		res = getContext().getResources();
		
		background = BitmapFactory.decodeResource(res, R.drawable.g1);
		context.imageWidth = background.getWidth();
		context.imageHeight = background.getHeight();
		

		// Compares aspect ratios by cross-multiplying. A screen relatively narrower than the image
		// fits its width; otherwise the image fits the height and is centred with offsetLeft. For
		// example, a 1080×1920 screen and a 360×600 image give 648000 - 691200 < 0, so scale is 3
		// and fieldSize is 1080.
		if(context.screenWidth * context.imageHeight - context.screenHeight * context.imageWidth <= 0){
			//ウィンドウ横幅に合わせる			
			context.scale = (float)context.screenWidth / context.imageWidth;
			context.fieldSize = context.screenWidth;
			context.boardBitmap = Bitmap.createBitmap(context.baseSize, context.baseSize, Bitmap.Config.ARGB_8888);
		
			context.boardCanvas = new Canvas(context.boardBitmap);
		}else{
			//ウィンドウ縦幅に合わせる
			context.scale = (float)context.screenHeight / context.imageHeight;
			context.offsetLeft = (int)((context.screenWidth - context.scale * context.imageWidth) / 2);		
			context.fieldSize = (int)(context.imageWidth * context.scale);
			context.boardBitmap = Bitmap.createBitmap(context.fieldSize, context.fieldSize, Bitmap.Config.ARGB_8888);
			context.boardCanvas = new Canvas(context.boardBitmap);
			
			
		}
		// The board takes 5/6 of the field, for example 900 for fieldSize 1080.
		context.boardSize = context.fieldSize * 5/6;
		
		Matrix matrix = new Matrix();
		// The background and marker are stretched by separate x and y factors to fill the screen,
		// unlike the uniform scale used for everything else.
		matrix.postScale((float)context.screenWidth / context.imageWidth, (float)context.screenHeight / context.imageHeight);
		
		background = Bitmap.createBitmap(background, 0, 0, background.getWidth(), background.getHeight(), matrix, false);
		
		yajirusi = BitmapFactory.decodeResource(res, R.drawable.yajirusi1);
		yajirusi =  Bitmap.createBitmap(yajirusi, 0, 0, yajirusi.getWidth(), yajirusi.getHeight(), matrix, false);
		
		// Once sizes are known, the overlay for the current state is built and the first frame
		// drawn.
		updateBackground();
		drawFrame(getHolder());
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}


}
