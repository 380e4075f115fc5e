import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the language, the highest unlocked building, the four top scores, the seven level scores
 * and four names in the record store "ShootOut", at fixed record ids 1 to 4 and then one id per
 * name.
 */
public final class HighScoreStore {
	private RecordStore store=null;
	public static int storedLanguage=-1;
	public static int[] levelScores=new int[7];
	public static int[] topScores=new int[]{15000,12500,11000,9500};//default scores
	//top four high scorers, paired with topScores
	public static byte[][]names=new byte[][]{
				{35,40,33,50,44,41,37},
				{51,53,51,33,46},
				{42,33,45,37,51},
				{44,41,44,57}};
	public HighScoreStore() {
		//if we can't open it, lets create it
		try {
			//open it, or create it if it doesn't exist
			store = RecordStore.openRecordStore("ShootOut",true);
			// save and load open the store again and close it once, so this open is closed first.
			int records=store.getNumRecords();
			store.closeRecordStore();
			// On first run the store is empty, so the default table is written; later runs replace
			// the defaults with the stored values.
			if(records==0)
				save();
			else
				load();					
		} catch (Exception re) {
			System.out.println("RMS constructor"+re);
			re.printStackTrace();
		}
	}
	
	/** saves score to record store*/
	public final void save()
	{
		try{
			store=RecordStore.openRecordStore("ShootOut",false);

		}catch(Exception re){
			System.out.println("rms write11111111   "+re);
		}
		//	record 1    language
		//	record 2    unlocked building
		//	record 3    top scores
		//	record 4    level scores
		//	records 5+  names
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		DataOutputStream	os=new DataOutputStream(bos);
		byte[] bytes;
		// Sorting before writing makes the stored table always run from the highest score to the
		// lowest.
		sortByScore();//very small table to sort 
		try {
			if(store==null)
				store=RecordStore.openRecordStore("ShootOut",true); 

			// Records are added only while the store is empty; after that, ids 1 to 8 are
			// overwritten in place, so the number of names and the record order must stay fixed.
			if(store.getNumRecords()==0){
				os.writeInt(HighScoreStore.storedLanguage);
				bytes = bos.toByteArray();
				store.addRecord(bytes, 0, bytes.length);
				// Clearing the buffer keeps each record to its own values, for example 16 bytes
				// for the four top scores and 28 for the seven level scores.
				bos.reset();
				os.flush();

				os.writeInt(Globals.unlockedBuilding);
				bytes = bos.toByteArray();
				store.addRecord(bytes, 0, bytes.length);
				bos.reset();
				os.flush();

				for(int i=0;i<topScores.length;i++){
					os.writeInt(topScores[i]);
				}
				bytes = bos.toByteArray();
				store.addRecord(bytes, 0, bytes.length);
				bos.reset();
				os.flush();
				for(int i=0;i<levelScores.length;i++){
					os.writeInt(levelScores[i]);
					
				}

				bytes = bos.toByteArray();
				store.addRecord(bytes, 0, bytes.length);
				bos.reset();
				os.flush();
				for(int i=0;i<names.length;i++){
					//one record per name
					os.write(names[i]);
					bytes = bos.toByteArray();
					store.addRecord(bytes, 0, bytes.length);
					bos.reset();
					os.flush();
				}
				return;
			}
			os.writeInt(HighScoreStore.storedLanguage);
			bytes = bos.toByteArray();
			store.setRecord(1, bytes, 0, bytes.length);
			bos.reset();os.flush();
			os.writeInt(Globals.unlockedBuilding);
			bytes = bos.toByteArray();
			store.setRecord(2, bytes, 0, bytes.length);
			bos.reset();os.flush();
			for(int i=0;i<topScores.length;i++){
				os.writeInt(topScores[i]);
			}
			bytes = bos.toByteArray();
			store.setRecord(3, bytes, 0, bytes.length);
			bos.reset();os.flush();
			for(int i=0;i<levelScores.length;i++){
				os.writeInt(levelScores[i]);
			}
			bytes = bos.toByteArray();
			store.setRecord(4, bytes, 0, bytes.length);
			bos.reset();os.flush();

			for(int i=0;i<names.length;i++){
				os.write(names[i]);
				bytes = bos.toByteArray();
				store.setRecord(i+5, bytes, 0, bytes.length);
				bos.reset();os.flush();
			}
			
		} catch (Exception ex) {
			System.out.println("rms write   "+ex);
		}finally{
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
				System.out.println("close record   "+e2);
			}					
		}
	}
	/** sorts topScores in descending order, moving the names along */
	private static void sortByScore(){										
		// A swap sort over exactly four entries. Each name moves with its score, and equal
		// scores are not swapped. For example, {9500,15000,...} becomes {15000,9500,...}.
		for(int i=0;i<4;i++){			
			for(int ii=i;ii<4;ii++){			
				if(topScores[ii]>topScores[i]){
					int temp=topScores[i];
					topScores[i]=topScores[ii];
					topScores[ii]=temp;
					
					byte[] temp2=names[i];
					 names[i]=names[ii];
					 names[ii]=temp2;				 	
				}
			}						
		}
	}

	/** loads high score table */
	public final void load()
	{
		// One 400-byte buffer is shared by every record, so each record must fit in it.
		byte[] bytes = new byte[20*20];
		ByteArrayInputStream bis=new ByteArrayInputStream(bytes);
		DataInputStream	is=new DataInputStream(bis);
		try {
			 store=RecordStore.openRecordStore("ShootOut",false);
			if(store.getNumRecords()>0)
			{
				store.getRecord(1,bytes,0);
				HighScoreStore.storedLanguage=is.readInt();
				// Reset returns the stream to offset 0, where the next getRecord writes.
				bis.reset();
				store.getRecord(2,bytes,0);
				 
				Globals.unlockedBuilding=is.readInt();
				bis.reset();
				store.getRecord(3,bytes,0);
				
				for(int i=0;i<topScores.length;i++){
					topScores[i]=is.readInt();
				}
				bis.reset();
				store.getRecord(4,bytes,0);
				
				for(int i=0;i<levelScores.length;i++){
					levelScores[i]=is.readInt();
				}
				bis.reset();				
				int count=5;
				
				// Reads exactly records 5 to 8, matching the four names that save writes.
				while (count<=8){
					store.getRecord(count,bytes,0);							
					// The name is sized from its record, because the shared buffer still holds
					// bytes from longer earlier records past this point.
					names[count-5]=new byte[store.getRecordSize(count)];
					is.read(names[count-5]);
					bis.reset();
					count++;
				}
					
				
			}
			else
				System.out.println("no records found........");
		}catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			try {
				bis.close();
				is.close();
				store.closeRecordStore();								
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	
}
