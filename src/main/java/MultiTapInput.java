import javax.microedition.lcdui.Canvas;

/**
 * Multi-tap entry of up to five characters. The value 62 in count means no character is pending.
 */
public final class MultiTapInput
{
    /**
     * The row index is KP: 1 to 9 for the number keys, 10 for star, 11 for zero and 0 for any
     * other key. Row 0 gives 62, so unmapped keys leave nothing pending.
     */
    private final byte possibleCharacters[][] = { 
        {(byte)62},
		{(byte)17},
		{(byte)18, (byte)33, (byte)34, (byte)35},
		{(byte)19, (byte)36, (byte)37, (byte)38},
		{(byte)20, (byte)39, (byte)40, (byte)41},
		{(byte)21, (byte)42, (byte)43, (byte)44}, 
		{(byte)22, (byte)45, (byte)46, (byte)47}, 
		{(byte)23, (byte)48, (byte)49, (byte)50, (byte)51}, 
		{(byte)24, (byte)52, (byte)53, (byte)54}, 
		{(byte)25, (byte)55, (byte)56, (byte)57, (byte)58}, 
		{(byte)10, (byte)14},
		{(byte)16, (byte)0}
    };
	private  byte chars[]=null;
	private int alarm;
	private byte KP;
    private byte prevChar,tapIndex,pos,count; 
    public MultiTapInput()
    {
    	chars=null;alarm=0; KP=0;
        prevChar=0;     tapIndex=0;     pos=0;     count=62;
        chars =new byte[7];
    }	
	/**
	 * The value t is added to alarm. Past 1000 the pending character is committed, and past 1200
	 * alarm starts again from 0.
	 */
	public final void tick(int t) {
		alarm+=t;
		//a pending character is committed after a pause
		if(alarm>1000&&count!=62&&pos<5){
			// A pending 0 is dropped rather than stored as the first character.
			if(pos<1&&count==0){
				tapIndex=0;
				count=62;return;
			}
			if(pos<=5)
					chars[pos++]=count;
			tapIndex=0;
			count=62;
		}
		if(alarm>1200)
			alarm=0;
		
	}
	public final boolean keyPressed(int code) {
		// Confirming needs at least one character and keeps a pending one. The name replaces the
		// fourth entry, with stats[6] as its timing.
		if((code == -6 && pos>0)
			|| (code == -21 && pos>0)){
					if(count!=62&&pos<5)
						chars[pos++]=count;
					byte[] b=new byte[pos];
					System.arraycopy(chars, 0, b, 0, pos);
					HighScoreStore.timings[3]=HighScoreStore.stats[6];
					HighScoreStore.names[3]=b;
					Globals.options.save();
					pos=0;
					tapIndex=0;count=62;
					GameLoop.inputState.sceneIndex=2;
				}
			//softkeys
		if((code == -7&&pos>0)
			|| (code == -22&&pos>0)){
				tapIndex=0;
				pos=(byte) (pos-1);count=62;
			}
		//other keys pressed
		alarm=0;
		// Softkey codes reach the default case, so KP becomes 0 and nothing is left pending.
		if(pos<=5){
			switch(code)
			{
			case Canvas.KEY_NUM1:  KP= 1; break;
            case Canvas.KEY_NUM2:  KP=  2;  break;
            case Canvas.KEY_NUM3: KP= 3;break;
            case Canvas.KEY_NUM4:  KP=  4; break;
            case Canvas.KEY_NUM5:  KP=  5; break;
            case Canvas.KEY_NUM6:  KP=   6;break;
            case Canvas.KEY_NUM7:  KP=  7; break;
            case Canvas.KEY_NUM8:   KP= 8; break;
            case Canvas.KEY_NUM9:   KP= 9; break;
            case Canvas.KEY_NUM0:   KP= 11; break;
            case Canvas.KEY_STAR: KP= 10;break;
            default:  KP=0;
			}
			//a different key commits the pending character
			if(prevChar!=KP&&count!=62&&pos<5){
				// A pending 0 is dropped rather than stored as the first character.
				if((pos>0||count!=0)&&pos<=5)
					chars[pos++]=count;
				tapIndex=0;
				count=62;					
			}		
			prevChar=(byte)KP;
			// The index is raised before use. For example, pressing 2 three times gives entries 1,
			// 2 and 3 of its row, and entry 0 comes fourth.
			tapIndex++;
			if(tapIndex>possibleCharacters[KP].length-1)
				tapIndex=0;				
						
			count=possibleCharacters[KP][tapIndex];
		}
		return false;
	}	
	public final void emit(int x,int ff) {
		
		GameLoop.font.drawBytes(chars,x,ff, pos);
		// The pending character blinks: it is hidden while alarm is between 400 and 700.
		if(alarm<400 || alarm>700){
		GameLoop.font.drawChar( count,x+GameLoop.font.measureBytes(chars,pos),ff);
		}
	}

}
