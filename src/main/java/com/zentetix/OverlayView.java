package com.zentetix;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class OverlayView extends SurfaceView implements
	SurfaceHolder.Callback,
	Runnable {
	Resources resources;
	Thread thread;
	boolean running;
	Bitmap overlayBitmap;
	Canvas overlayCanvas;
	Bitmap cursorBitmap;

	final MainActivity activity;

	private int tick = 0;
	Bitmap[] penguinBitmaps = new Bitmap[3]; //ペンギン３種(線のやつ画像)
	Bitmap[] arrowBitmaps = new Bitmap[4]; //上下左右の矢印画像
	int scratchI = 0;
	int scratchJ = 0;
	int scratchK = 0;
	int scratchL = 0;
	int delay = 0;
	
	int offsetX = 0;
	int offsetY = 0;
	int heldPiece = 0;
	int boardOffset = 0;
	int stepSize = 0;
	

	private SurfaceHolder holder;


	public OverlayView(MainActivity activity, Context context) {
		super(context);
		this.activity = activity;
		holder = getHolder();
		holder.addCallback(this);
		// A translucent surface kept on top lets this view lie over the game view.
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);

	}

	public void start() {
		Log.d("startO", "hey");
		running = true;
		thread = new Thread(this);
		thread.start();

	}

	/**
	 * wait() gives up this object's lock, so other synchronized methods can run while the
	 * synchronized run() is pausing.
	 */
	public synchronized void pause(long time) {
		try {wait(time);}
		catch (InterruptedException e) {}
	}


	public void drawFrame(SurfaceHolder holder) {
		Log.d("ovlv","Dodraw");
		Canvas canvas = holder.lockCanvas();
		// lockCanvas gives null while the surface is destroyed, as when the app is in the background.
		if(canvas == null) return;
		try {
		Paint paint = new Paint();
		// Each frame first clears the surface to transparent, so the previous frame's contents
		// never show through.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// これはオーバーレイ
		paint.setARGB(255,255,0,0);
		canvas.drawBitmap(overlayBitmap,0,0,paint);
		
		//カーソル描画
		canvas.drawBitmap(cursorBitmap, activity.offsetLeft + (activity.scale*activity.fieldSize/24.0f) + (activity.cursor[0]*activity.boardSize/activity.gridSize), (activity.scale*activity.fieldSize/24.0f) + (activity.cursor[1]*activity.boardSize/activity.gridSize), paint);

		
		// activity.direction 1 to 4 selects arrowBitmaps[0] to [3] at the cursor position; 0 draws
		// no arrow.
		if(activity.direction >= 1){
			//オフセットが1以上なら
			//矢印描画
			canvas.drawBitmap(arrowBitmaps[activity.direction-1], activity.offsetLeft + (activity.scale*activity.fieldSize/24.0f) + (activity.cursor[0]*activity.boardSize/activity.gridSize), (activity.scale*activity.fieldSize/24.0f) + (activity.cursor[1]*activity.boardSize/activity.gridSize), paint);
		}

		//移動中なら動かしているペンギンを描画
		if(running) {
			// heldPiece must be 1 to 3 here, because it indexes penguinBitmaps[heldPiece - 1].
			canvas.drawBitmap(penguinBitmaps[heldPiece -1],offsetX + boardOffset, offsetY + boardOffset, paint);
		}

		if(activity.state == 3){
			//モード３（失敗時）
			paint.setTextSize(activity.scale*70.0f);
			paint.setTextAlign(Align.CENTER);
			if(activity.retryMenu) paint.setARGB(255,255,0,0);
			else paint.setARGB(255,255,255,255);
			canvas.drawText(activity.resultText, activity.screenWidth/2, activity.screenHeight/3, paint);
		}

		if(activity.state == 2 || activity.state == 3){
			//モード２か３なら
			//文字描画
			paint.setARGB(255,255,255,255);
			paint.setTextSize(activity.scale*30.0f);
			paint.setTextAlign(Align.CENTER);
			canvas.drawText(""+activity.moveCount, activity.offsetLeft + activity.screenWidth/9, activity.scale*495.0f, paint);

		}
		
		paint.setTextSize(20.0f);
		paint.setTextAlign(Align.LEFT);
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	public void redraw() {
		Log.d("ovlv","draw");
		drawFrame(getHolder());
	}

	public void recycleBitmap() {
		if(overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
	}

	/**
	 * Called when the slide animation ends. The fellOff branch shows the miss text in mode 3;
	 * otherwise the held piece is written to its target cell and clearing is checked.
	 */
	public synchronized void endRound() {
		Log.d("ovlv","syuuryou");
		if(activity.fellOff) {
			//文字色を赤に
			activity.retryMenu = true;
			activity.gameView.loadMenuImage();
			//クリアしたフラグを非クリアへ
			activity.fellOff = false;
			//ボードに盤面を入れ直す
			rebuildBoard();
			//文字列をかえる
			activity.resultText = activity.getString(R.string.miss);
			//文字表示へ
			activity.state = 3;
		} else {
			//クリアしない時は
			//盤面を更新する
			activity.board[activity.targetCellX][activity.targetCellY] = (byte) heldPiece;
			//ボードに盤面を入れ直す
			rebuildBoard();
			//クリアしたかチェック
			activity.gameView.checkClear();
		}
		//盤面の描画
		drawFrame(getHolder());
		// Undoes the inputEnabled = false set by pickUp.
		activity.inputEnabled = true;
	}

	public synchronized void createBuffers() {
		overlayBitmap = null;
		overlayCanvas = null;
		overlayBitmap = Bitmap.createBitmap(activity.fieldSize, activity.fieldSize,Bitmap.Config.ARGB_8888);
		overlayCanvas = new Canvas(overlayBitmap);
		cursorBitmap = null;
		cursorBitmap =Bitmap.createBitmap(1, 1,Bitmap.Config.ARGB_8888);
		drawFrame(getHolder());
	}

	public synchronized void pickUp(){
		activity.inputEnabled = false;
		Log.d("ovlv","idouPenguin");
		
		// The piece leaves its cell before animating and is written back only in endRound.
		heldPiece = activity.board[activity.cursor[0]][activity.cursor[1]];
		
		activity.board[activity.cursor[0]][activity.cursor[1]] = 0;
		 
		// With boardSize 600 and gridSize 6, cellSize is 100 and stepSize is 51, about half a cell
		// per frame.
		int cellSize = activity.boardSize/activity.gridSize;
		offsetX = activity.cursor[0]*cellSize;
		offsetY = cellSize*activity.cursor[1];
		stepSize = cellSize/2 + 1;
		start();
	}

	public synchronized void rebuildBoard(){
		Log.d("ovlv","setPenguin");
		// The overlay starts from a fresh fieldSize by fieldSize buffer, so earlier drawing is discarded
		// before the board is redrawn.
		overlayBitmap = null;
		overlayCanvas = null;
		overlayBitmap = Bitmap.createBitmap(activity.fieldSize, activity.fieldSize,Bitmap.Config.ARGB_8888);
		overlayCanvas = new Canvas(overlayBitmap);
		
		//ペンギンを左右中央に描画するための設定
		boardOffset = (int)(activity.offsetLeft + (activity.scale*activity.fieldSize/24.0f));
		
		//ペンギンの色セット 3色
		penguinBitmaps[0] = BitmapFactory.decodeResource(resources,R.drawable.pen6);
		penguinBitmaps[1] = BitmapFactory.decodeResource(resources,R.drawable.pen5);
		penguinBitmaps[2] = BitmapFactory.decodeResource(resources,R.drawable.iwa2);
		//矢印パーツ
		arrowBitmaps[0] = BitmapFactory.decodeResource(resources,R.drawable.migi1);
		arrowBitmaps[1] = BitmapFactory.decodeResource(resources,R.drawable.hidari1);
		arrowBitmaps[2] = BitmapFactory.decodeResource(resources,R.drawable.sita1);
		arrowBitmaps[3] = BitmapFactory.decodeResource(resources,R.drawable.ue1);

		cursorBitmap = BitmapFactory.decodeResource(resources,R.drawable.ckasoru1);
		
		Matrix matrix = new Matrix();
		
		// With boardSize 600 and gridSize 6, this is (100 - 2) / 22, about 4.45. Sprites, cursor and
		// arrows all share this scale.
		activity.pieceScale = ((float)activity.boardSize/activity.gridSize - 2.0f) / 22.0f;

		//各ペンギンサイズ調整
		matrix.postScale(activity.pieceScale, activity.pieceScale);
		
		for(int index = 0; index < 3 ; index ++){
			penguinBitmaps[index] =Bitmap.createBitmap(penguinBitmaps[index],0,0,penguinBitmaps[index].getWidth(),penguinBitmaps[index].getHeight(),matrix,false);
		}
		
		//カーソルのサイズ調整
		cursorBitmap =Bitmap.createBitmap(cursorBitmap,0,0,cursorBitmap.getWidth(),cursorBitmap.getHeight(),matrix,false);
		
		//矢印サイズ調整
		for(int index = 0; index < 4 ; index ++){
			arrowBitmaps[index] =Bitmap.createBitmap(arrowBitmaps[index],0,0,arrowBitmaps[index].getWidth(),arrowBitmaps[index].getHeight(),matrix,false);
		}
		
		int cellSize = activity.boardSize/activity.gridSize;
		
		Paint paint = new Paint();
		//ペンギン描画
		for(int x = 0; x < activity.gridSize ; x ++)for(int y = 0; y < activity.gridSize ; y ++){
			// Cell values 1, 2 and 3 map to penguinBitmaps[0], [1] and [2]; any other value draws
			// nothing.
			if(activity.board[x][y] == 1){
				overlayCanvas.drawBitmap(penguinBitmaps[0],cellSize*x + boardOffset,cellSize*y + boardOffset, paint);
			}else if(activity.board[x][y] == 2) {
				overlayCanvas.drawBitmap(penguinBitmaps[1],cellSize*x + boardOffset,cellSize*y + boardOffset, paint);
			}else if(activity.board[x][y] == 3) {
				overlayCanvas.drawBitmap(penguinBitmaps[2],cellSize*x + boardOffset,cellSize*y + boardOffset, paint);
			}
		}
	}

	@Override
	synchronized public void run() {
		//目標位置に着くまで少しずつ動かす
		while(running) {
			try{	
				Log.d("run","hey");
				
				// The loop moves one axis at a time, x before y, until the piece is within
				// stepSize + 1 of (targetPixelX, targetPixelY). That margin exceeds the step, so it
				// cannot overshoot back and forth.
				pause(delay + 10);
				if(activity.targetPixelX - offsetX > stepSize+1){
					offsetX += stepSize;
					drawFrame(getHolder());
				} else if(activity.targetPixelX - offsetX < -(stepSize+1)){
					offsetX -= stepSize;
					drawFrame(getHolder());
				} else if(activity.targetPixelY - offsetY > stepSize+1){
					offsetY += stepSize;
					drawFrame(getHolder());
				} else if(activity.targetPixelY - offsetY < -(stepSize+1)){
					offsetY -= stepSize;
					drawFrame(getHolder());
				} else running = false;
			}
			catch(Exception e){}

		}
		// Runs once the piece has settled, to commit or reject the move.
		endRound();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("OvlView", "surfaceCreated");

		resources = this.getContext().getResources();
		// resources must be set here before rebuildBoard decodes any drawable.
		overlayBitmap = Bitmap.createBitmap(activity.fieldSize, activity.fieldSize,Bitmap.Config.ARGB_8888);
		overlayCanvas = new Canvas(overlayBitmap);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
