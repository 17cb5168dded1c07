/*
 * Looks for one ASCII letter followed by nine ASCII digits near the start of a file, and stops at
 * the first match. isID reads bytes and calls afterAZ on each letter. afterAZ then reads up to
 * nine more bytes. The two share curAZ, which tells isID whether to re-check without reading.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CheckIDByFileStream{
	/**
	 * Set when the byte that ended afterAZ was a letter. isID then skips its read and retries, so
	 * that letter starts the next try; e.g. "AB123456789" fails at 'B', then matches.
	 */
	private boolean curAZ = false;
	
	/**
	 * 接續AZaz之後的檢查
	 */
	public boolean afterAZ(BufferedInputStream buf)throws Exception{
		int c ,check = 0;
		// Reaching the ninth digit returns true; any other byte returns false at once, so the loop
		// never completes normally.
		for(int i=0 ; i<9 ;i++){
			c = buf.read();
			if(c>=48 && c<=57){ // 0~9
				check++;
				curAZ = false;
				if(check==9){
					return true;
				}
				continue;
			}
			//AZaz記錄
			if( (c>=65 && c<=90) || (c>=97 && c<=122)){
				curAZ = true;
			}else{
				curAZ = false;
			}		
			return false;
		}	
		return false;
	}
	
	
	/**
	 * 負責再檔案內找到符合台灣國民身分證字號就立刻跳出,否則一直到結束.
	 */
	public boolean isID(File f){
		BufferedInputStream buf = null;
		try {
				buf =new BufferedInputStream(new FileInputStream(f) );
		        int curc = 0,c = -1;
		        while(true){
		        	// Caps the passes at 1000, each of which may consume up to ten bytes.
		        	if(++curc>1000)
		        		break;
		    		if(curAZ==false)
		    			c = buf.read();
		    		if(c==-1)
		    			break;
		    		if( (c>=65 && c<=90) || (c>=97 && c<=122)){
		    			curAZ = true;
		    			boolean isid = afterAZ(buf);
		    			if(isid) // 這是身分證字號 
		    				return true;
		    		}
		        }
		} catch (Exception e) {
			// Any read error counts as no match; the finally block still closes the stream.
			return false;
		}finally{
			try {
				if(buf != null)
					buf.close();
			} catch (IOException e) {}
		}
		return false;
	}
	/**
	 * Test.
	 */
	public static void main(String args[]){
		System.out.println(new CheckIDByFileStream().isID(new File("c:/tmp/新增Notepad++ Document.txt")));
}
}
