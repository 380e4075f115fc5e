import javax.microedition.lcdui.Canvas;

/**
 * Multi-tap entry of up to five characters. The value 62 in pendingGlyph means no character is pending.
 */
public final class MultiTapInput
{
    /**
     * The row index is keyRow: 1 to 9 for the number keys, 10 for star, 11 for zero and 0 for any
     * other key. Row 0 gives 62, so unmapped keys leave nothing pending.
     */
    private final byte possibleCharacters[][] = { 
        {62},
		{17},
		{18, 33, 34, 35},
		{19, 36, 37, 38},
		{20, 39, 40, 41},
		{21, 42, 43, 44}, 
		{22, 45, 46, 47}, 
		{23, 48, 49, 50, 51}, 
		{24, 52, 53, 54}, 
		{25, 55, 56, 57, 58}, 
		{10, 14},
		{16, 0}
    };
	private  byte chars[]=null;
	private int idleTimer;
	private byte keyRow;
    private byte prevKeyRow,tapIndex,pos,pendingGlyph; 
    public MultiTapInput()
    {
    	chars=null;idleTimer=0; keyRow=0;
        prevKeyRow=0;     tapIndex=0;     pos=0;     pendingGlyph=62;
        chars =new byte[7];
    }	
	/**
	 * The value t is added to idleTimer. Past 1000 the pending character is committed, and past 1200
	 * idleTimer starts again from 0.
	 */
	public final void tick(int t) {
		idleTimer+=t;
		//a pending character is committed after a pause
		if(idleTimer>1000&&pendingGlyph!=62&&pos<5){
			// A pending 0 is dropped rather than stored as the first character.
			if(pos<1&&pendingGlyph==0){
				tapIndex=0;
				pendingGlyph=62;return;
			}
			if(pos<=5)
					chars[pos++]=pendingGlyph;
			tapIndex=0;
			pendingGlyph=62;
		}
		if(idleTimer>1200)
			idleTimer=0;
		
	}
	public final boolean keyPressed(int code) {
		// Confirming needs at least one character and keeps a pending one. The name replaces the
		// fourth entry, with levelScores[6] as its score.
		if((code == -6 && pos>0)
			|| (code == -21 && pos>0)){
					if(pendingGlyph!=62&&pos<5)
						chars[pos++]=pendingGlyph;
					byte[] name=new byte[pos];
					System.arraycopy(chars, 0, name, 0, pos);
					HighScoreStore.topScores[3]=HighScoreStore.levelScores[6];
					HighScoreStore.names[3]=name;
					Globals.highScoreStore.save();
					pos=0;
					tapIndex=0;pendingGlyph=62;
					GameLoop.stageScreen.sceneIndex=2;
				}
			//softkeys
		if((code == -7&&pos>0)
			|| (code == -22&&pos>0)){
				tapIndex=0;
				pos--;pendingGlyph=62;
			}
		//other keys pressed
		idleTimer=0;
		// Softkey codes reach the default case, so keyRow becomes 0 and nothing is left pending.
		if(pos<=5){
			switch(code)
			{
			case Canvas.KEY_NUM1:  keyRow= 1; break;
            case Canvas.KEY_NUM2:  keyRow=  2;  break;
            case Canvas.KEY_NUM3: keyRow= 3;break;
            case Canvas.KEY_NUM4:  keyRow=  4; break;
            case Canvas.KEY_NUM5:  keyRow=  5; break;
            case Canvas.KEY_NUM6:  keyRow=   6;break;
            case Canvas.KEY_NUM7:  keyRow=  7; break;
            case Canvas.KEY_NUM8:   keyRow= 8; break;
            case Canvas.KEY_NUM9:   keyRow= 9; break;
            case Canvas.KEY_NUM0:   keyRow= 11; break;
            case Canvas.KEY_STAR: keyRow= 10;break;
            default:  keyRow=0;
			}
			//a different key commits the pending character
			if(prevKeyRow!=keyRow&&pendingGlyph!=62&&pos<5){
				// A pending 0 is dropped rather than stored as the first character.
				if((pos>0||pendingGlyph!=0)&&pos<=5)
					chars[pos++]=pendingGlyph;
				tapIndex=0;
				pendingGlyph=62;					
			}		
			prevKeyRow=keyRow;
			// The index is raised before use. For example, pressing 2 three times gives entries 1,
			// 2 and 3 of its row, and entry 0 comes fourth.
			tapIndex++;
			if(tapIndex>possibleCharacters[keyRow].length-1)
				tapIndex=0;				
						
			pendingGlyph=possibleCharacters[keyRow][tapIndex];
		}
		return false;
	}	
	public final void draw(int x,int y) {
		
		GameLoop.font.drawBytes(chars,x,y, pos);
		// The pending character blinks: it is hidden while idleTimer is between 400 and 700.
		if(idleTimer<400 || idleTimer>700){
		GameLoop.font.drawChar( pendingGlyph,x+GameLoop.font.measureBytes(chars,pos),y);
		}
	}

}
