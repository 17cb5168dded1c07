/*
 * Shows a Swing window that collects scan options and runs the search when the icon button is
 * pressed. The options are C, D and E drive boxes, a semicolon-separated path field, a start date
 * and a box that controls search.isPST. The constructor builds stacked rows through initA to
 * initE, storing controls in fields that query reads later. query checks the input, builds the
 * list of roots and prepares the 查核結果 folder. It then runs CTCP_Search on a new thread while a
 * ShowTime thread updates the elapsed-time label.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

public class UI extends JFrame{	
	Image img_play;
	JCheckBox jc1                = null;
	JCheckBox jc2                = null;
	JCheckBox jc3                = null;
	JCheckBox jc4                = null;
	/**
	 * Checkbox colour as first created, kept so query can undo the red error marking.
	 */
	Color defaultBackground      = null;
	JTextField userDir           = null;
	/**
	 * Assigned only in initE, so writeLog must not be called before a UI has been constructed.
	 */
	private static JTextArea output     = null;
	static JLabel currentFile    = null;
	static JButton click     = null;
	JTextField	dateField        = null;	
	SimpleDateFormat d_format = new SimpleDateFormat("yyyy/MM/dd");	
	/**
	 * Created when the class loads, so ShowTime can reach it through the class without a UI
	 * reference.
	 */
	static JLabel time = new JLabel("Run Time 00:00:00");
	public void readImage(){						        
		    try {
				// If the image cannot be read, the error is printed and img_play stays null.
				img_play   = ImageIO.read(getClass().getResource("play.png"));
			} catch (IOException e1) {				
				e1.printStackTrace();
			}				    
	}
	
	/**
	 * Replaces the whole text of the output area rather than appending; synchronized on the class
	 * so calls from different threads run one at a time.
	 */
	public static synchronized void writeLog(String line){
		    output.setText( line );		    
	}
	
	public UI(){			
		this.setTitle("疑似個資查核程式 V3.1 (範例部門王大明製作)");
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);	
		// Must run before initB, which builds the button icon from img_play.
		readImage();
		//主容器設定
		final Container basepane = getContentPane();
		// Rows stack top to bottom in the order they are added below.
		final BoxLayout baseLayout = new BoxLayout(basepane, BoxLayout.Y_AXIS);
		basepane.setLayout(baseLayout);
		//第一個容器區
		JPanel base1panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		basepane.add(base1panel);
		base1panel.add(this.initA());//查核磁碟
		base1panel.add(this.initB());//執行時間
		//第二個容器區	
		JPanel base2panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		basepane.add(base2panel);		
		base2panel.add(initC());//目前查詢的檔案
		
		basepane.add(new JSeparator());//Bar Line Separator
		
		JPanel base3panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		basepane.add(base3panel);	
		base3panel.add(initD());//查核結果/檔案疑似有個資.XLS:
		//第四個容器區
		JPanel base4panel =  new JPanel(new BorderLayout());
		basepane.add( base4panel);			
		base4panel.add(initE(), BorderLayout.CENTER);//查核結果文字框 
		//組合圖形輸出
		this.pack();
		this.setLocationRelativeTo(null);//移到中間
		this.setVisible(true);
	}
	
	//查核磁碟容器
	private JPanel initA(){
		JPanel basePanel = new JPanel();	
		basePanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.Y_AXIS));      
		{
			JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));//排版
			JLabel jlabel1 = new JLabel("查核磁碟:");
			jc1 = new JCheckBox("C:/");
			// With userDir blank, a default run scans only C:.
			jc1.setSelected(true);//預設C:檢查
			jc2 = new JCheckBox("D:/");
			jc3 = new JCheckBox("E:/");
			jc4 = new JCheckBox("查核 Outlook PST 檔                                     ");
			jc4.setSelected(true);
			//儲存預設背景值(撿查錯誤時有用)
			defaultBackground = jc1.getBackground();			
			p.add(jlabel1);
			p.add(jc1);
			p.add(jc2);
			p.add(jc3);
			p.add(jc4);
			basePanel.add(p);
		}
		{
			JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));//排版
			//預設為1.放磁碟C: 2.輸入自訂路徑
			JLabel jlabel2 = new JLabel("自訂查核路徑:");
			// When this field is not blank it replaces the drive boxes entirely; query splits it
			// on ';'.
			userDir = new JTextField("");			
			userDir.setColumns(15);
			JLabel jlabel3 = new JLabel("(多路徑以\";\"號分隔)");
			p.add(jlabel2);
			p.add(userDir);//User PATH	
			p.add(jlabel3);
			basePanel.add(p);
		}
		{
			JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));//排版
			//輸入日期以下(檔案變動日 or Mail收寄日)/查核日:	
			JLabel jlabel4 = new JLabel("檔案異動日或Mail收寄件日後:");
			// Expected as yyyy/MM/dd; the text is handed unchanged to CTCP_Search.
			dateField = new JTextField("1911/01/01");
			JLabel jlabel5 = new JLabel("(建議輸入上次查核日)");
			p.add(jlabel4);
			p.add(dateField);//開始查核日期
			p.add(jlabel5);
			basePanel.add(p);
		}		       
        return basePanel;
	}


	//執行時間容器
	private JPanel initB(){
		JPanel jpanel = new JPanel();	
		jpanel.setLayout(new FlowLayout(FlowLayout.LEFT));//啟動按鈕就直接執行
		{
			click = new JButton();
			click.setBorderPainted(false);
			click.setContentAreaFilled(false);
			click.setFocusPainted(false);
			click.setOpaque(false);
			click.setToolTipText("Run");
			click.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			click.setIcon(new ImageIcon(img_play));
			// The listener runs query on the event thread; the scan itself is left to a worker
			// thread.
			click.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				query();				
			}});	
		}
		
		jpanel.add(click);
		jpanel.add(time);
			              			            			
        return jpanel;
	}
	
	//目前查詢的檔案容器
	private JPanel initC(){
		JPanel jpanel = new JPanel();		
		jpanel.setLayout(new FlowLayout(FlowLayout.LEFT));	
		jpanel.add(new JLabel("目前查詢的檔案:"));
		currentFile = new JLabel("無");	
		jpanel.add(currentFile);
		return jpanel;
	}

	
	//查核結果檔案疑似有個資字串容器
	private JPanel initD(){
		JPanel jpanel = new JPanel();		
		jpanel.setLayout(new FlowLayout(FlowLayout.LEFT));	//一字行連續排列		
		jpanel.add(new JLabel("以下為查核資訊(同時存檔於此程式路徑之\"查核結果/檔案疑似有個資.XLS\" ):"));		
		return jpanel;
	}
	

	//查核結果文字框 
	private JPanel initE(){
		JPanel jpanel = new JPanel();	
		jpanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		jpanel.setLayout(new BorderLayout());
		output = new JTextArea();
		output.setColumns(90);
		output.setRows(15);
		output.setEditable(false);
		jpanel.add(new JScrollPane(output), BorderLayout.CENTER);
        return jpanel;
	}
	
	/**
	 * Each error path below marks its fields red, re-enables the button, stops the timer started
	 * here and returns.
	 */
	public void query(){//按鈕執行事件	
		dateField.setBackground(Color.WHITE);
		jc1.setBackground(defaultBackground);
		jc2.setBackground(defaultBackground);
		jc3.setBackground(defaultBackground);
		userDir.setBackground(Color.WHITE);
		// Keeps a second scan from starting until the worker thread re-enables the button.
		click.setEnabled(false);
		ShowTime showtime = new ShowTime();
		showtime.start(); // 開始計時
		String[] dirs = null;
		// Rejects the run when no drive is ticked and the path field is blank; jc4 alone is not
		// enough.
		if(userDir.getText().trim().equals("")==true && jc1.isSelected()==false && jc2.isSelected()==false && jc3.isSelected()==false){
			jc1.setBackground(Color.RED);
			jc2.setBackground(Color.RED);
			jc3.setBackground(Color.RED);
			userDir.setBackground(Color.RED);
			click.setEnabled(true);
			showtime.setStop(); // 停止時間
			return ;	
		}		
		
		//巡巡輸入日期
		try{
			if(dateField.getText().trim().equals("")==true){
				dateField.setText("1911/01/01");//歷史很久的日期
			}
			// The parsed Date is discarded, so this only validates. A blank field was filled with
			// the default first, and the search receives dateField's text.
			d_format.parse(dateField.getText());//異動前的日期
		}catch(Exception e){
			dateField.setBackground(Color.RED);//輸入錯誤變紅色
			click.setEnabled(true);
			showtime.setStop(); // 停止時間
			return ;
		}

		if(userDir.getText().trim().equals("")){//使用者沒輸入路徑
			int checked = 0;//有打勾幾個磁碟機
			if(jc1.isSelected()){
				checked++;
			}
			if(jc2.isSelected()){
				checked++;
			}
			if(jc3.isSelected()){
				checked++;
			}
			// At least one box is ticked here, or the check above would have returned. Roots fill
			// in C, D, E order; e.g. C and E ticked give {"c:/", "e:/"}.
			dirs = new String[checked];//磁碟機陣列空間
			int now = 0;
			if(jc1.isSelected()){
				dirs[now] = "c:/";
				now++;
			}
			if(jc2.isSelected()){
				dirs[now] = "d:/";
				now++;
			}
			if(jc3.isSelected()){
				dirs[now] = "e:/";
				now++;
			}						
		}else{
			// Entries are not trimmed; "c:/a;d:/b" gives two roots, and a trailing ';' adds no
			// empty entry because split drops trailing empty strings.
			dirs = userDir.getText().split(";");
		}
		
		// Relative to the working directory; created on the first run.
		File resultDir = new File("查核結果");
		if(resultDir.exists()==false){
			resultDir.mkdirs();	
		}
		for(File old : resultDir.listFiles()) old.delete(); // 刪掉舊資料
		final CTCP_Search search = new CTCP_Search( new File("查核結果"), dateField.getText() );
		search.isUIstart = true;	

		// query pst ------------------------------------------------------------
		if ( ! jc4.isSelected() )  
			search.isPST = false;
		//------------------------------------------------------------------------------	
		// 創造暫存 查核結果/tmp/
        File tmpDir  = new File("查核結果/tmp");
	
        if(tmpDir.exists())
        	 search.deleteDirAllFile( tmpDir ); // 刪掉暫存舊資料
        else{
        	tmpDir.mkdirs();	
        }
		// Copied to a final local so the anonymous Runnable can capture it.
		final String[] rundirs = dirs;
		// Runs off the event thread so the window stays responsive; roots are searched one after
		// another in dirs order.
		Runnable runThread = new Runnable(){
			@Override
			public void run() {
				for(String dir : rundirs){
					search.findAll( new File(dir) );//g建立新資料	
				}	  				
				// After all roots finish, the file label and button are reset on the event thread
				// and the timer is stopped, then the tmp folder is cleared.
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						UI.currentFile.setText("結束"); // 結束
						UI.click.setEnabled(true); // 按鈕還原
					}
				});
				showtime.setStop(); // 停止時間
				File tmpDir = new File("查核結果/tmp");				
				if(tmpDir.exists()) // 測試是否刪掉臨時目錄
					search.deleteDirAllFile( tmpDir );
				// File.delete removes a directory only when it is empty, which is why its contents
				// are cleared first.
				tmpDir.delete();
			}
		}; 
		new Thread(runThread).start();
	}
	
	public static void main(String[] args){
		try {
			// If this look and feel is unavailable the exception is ignored and the default one
			// stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel"); // Win 設定
		} catch (Exception e) {}
		
		// The frame is built and shown on the event thread.
		SwingUtilities.invokeLater(new Runnable(){
		  public void run() {
			  new UI();				    
		  }
		});
	}//main
}
