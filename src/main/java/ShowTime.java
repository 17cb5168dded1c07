/*
 * Runs as a background thread that writes the time elapsed since a start instant to the shared
 * UI.time label, as "Run Time hh:mm:ss", about once a second until setStop is called.
 */
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.SwingUtilities;

public class ShowTime extends Thread{	
	private volatile boolean stop_flag       = false;	
	private long start              = 0;
	private DecimalFormat df;
	public ShowTime(){
		start = new Date().getTime();
		df = new DecimalFormat("00");
	}
	
	/**
	 * Takes a start time in epoch milliseconds, so a replacement timer keeps counting from the
	 * same instant.
	 */
	public ShowTime(long _start){
		start = _start;
		df = new DecimalFormat("00");
	}
	
	public void setStop(){ stop_flag = true ; }
	
	@Override
	public void run(){
		long now=0,between=0,day=0,hour=0,min=0,sec=0;
		while(stop_flag ==false){
			now     = new Date().getTime();
			between = (now - start);
			// Whole days are taken off and never shown, so hours wrap at 24; e.g. 90,061,000 ms
			// gives day 1 and displays 01:01:01.
			day     = between / (24 * 60 * 60 * 1000);
			hour    = (between / (60 * 60 * 1000) - day * 24);
			min     = ((between / (60 * 1000)) - day * 24 * 60 - hour * 60);
			sec     = (between / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
			final String runTime = new StringBuilder("Run Time ").append(df.format(hour)).append(":")
			                                               .append(df.format(min)).append(":")
			                                               .append(df.format(sec)).toString();
			try {
				// Runs the label update on the Swing event thread and blocks until it is done.
				SwingUtilities.invokeAndWait(new Runnable(){
				  public void run() {	
					  UI.time.setText(runTime);									    	
				  }
				});
				Thread.sleep(1000);
			} catch (Exception e) {
				// On any exception this thread ends, and a new timer with the same start takes
				// over the display.
				stop_flag = true; // 異常
				new ShowTime(start).start(); // 開啟無異常程序
			}
		}//while
	}//run
}
