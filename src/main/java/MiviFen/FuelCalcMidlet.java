/*
 * Records car refuelling entries on a Java ME phone and derives fuel-consumption and cost figures
 * from them. A single MIDlet does all the work. It builds each LCDUI screen lazily and dispatches
 * screen commands and item commands through two commandAction overloads. All entries live in one
 * in-memory Vector ordered by ascending odometer. startApp loads that Vector from a record store
 * on first start, and new entries reach the store only when destroyApp runs saveFills. Entries can
 * also be exported to or imported from a UTF-16 CSV file, and statistics are recomputed from the
 * Vector each time that screen is opened.
 */
package MiviFen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class FuelCalcMidlet extends MIDlet implements CommandListener, ItemCommandListener, ItemStateListener {
	/**
	 * Set by pauseApp and cleared at the end of startApp, it tells startApp whether the current
	 * call is a resume.
	 */
	private boolean paused=false;
	private Form mainForm;
	private StringItem strNewFill;
	private StringItem strRefuelList;
	private StringItem strStatistic;
	private StringItem strOptions;
	private StringItem strExit;
	private Form fillEditForm;
	private DateField dtFillDate;
	private TextField txtLiters;
	private TextField txtOdometer;
	private TextField txtSumm;
	private TextField txtPrice;
	private TextField txtRemark;
	private List lstRefuels;
	private Form dispRefuelForm;
	private StringItem strDateOdometer;
	private StringItem strLocalStat;
	private StringItem strPriceLiters;
	private StringItem strRemark;
	private Form alertDelItemForm;
	private StringItem delItemMsg;
	private Form statisticForm;
	private StringItem totalCost;
	private StringItem totalConsumption;
	private StringItem totalOneLiterPrice;
	private StringItem totalOneKmPrice;
	private StringItem totalRun;
	private StringItem totalPeriod;
	private StringItem totalLiter;
	private StringItem totalKmPerDay;
	private Form optionsForm;
	private StringItem strOptDeleteAll;
	private StringItem strOpAbout;
	private StringItem strOptBack;
	private StringItem strExport;
	private StringItem strImport;
	private Form alertForm;
	private StringItem strAlertMsg;
	private Form aboutForm;

	private StringItem contact;
	private StringItem authorLabel;
	private StringItem aboutVersion;
	private Command cmdOpen;
	private Command cmdOk;
	private Command cmdCancel;
	private Command cmdBack;
	private Command cmdDelItem;
	private Command exitCommand;

	private Display display;
	/**
	 * Open only inside loadFills and saveFills; each of them resets it to null before returning.
	 */
	private RecordStore recordStore = null;
	/**
	 * FuelEntry objects ordered by ascending odometer: saveNewRefuel appends only a reading above
	 * the last one, and addEntry inserts in place. Row indices of lstRefuels match indices here,
	 * which the open and delete-last handlers depend on.
	 */
	private Vector refuels = null;


	public FuelCalcMidlet() {
		display = Display.getDisplay(this);
		refuels= new Vector();
	}

	public void startMIDlet() {
		switchDisplayable(null, getFormMain());
	}

public void resumeMIDlet() {}

	/**
	 * With an alert, the alert is shown first and nextDisplayable follows once it is dismissed.
	 */
	public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
		Display display = getDisplay();
		if (alert == null)
			display.setCurrent(nextDisplayable);
		else
			display.setCurrent(alert, nextDisplayable);
	}

	/**
	 * Picks the branch by comparing the source screen with the cached form fields, so those fields
	 * must hold the same objects the getters gave to the display. A command that matches no branch
	 * does nothing.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (displayable == aboutForm)
		{
			if (command == cmdBack)
			{
				switchDisplayable(null, getFormOptions());
				return;
			}
		}
		else if (displayable == alertForm)
		{
			if (command == cmdCancel)
			{
				switchDisplayable(null, getFormOptions());
				return;
			}
			else if (command == cmdOk)
			{
// delete all here
refuels.removeAllElements();
// Memory and stored records are cleared at once; a failure such as the store not existing is
// ignored, and destroyApp later writes the empty Vector back.
try{RecordStore.deleteRecordStore("Refuels.dat");}catch(Exception e) {}
				switchDisplayable(null, getFormOptions());
				return;
			}
		}
		else if (displayable == alertDelItemForm)
		{
			if (command == cmdCancel)
			{
				switchDisplayable(null, getLstRefuels());
				return;
			}
			else if (command == cmdOk)
			{
				
				List ll= getLstRefuels();
				// The final entry, the one with the highest odometer, is removed from both the
				// List and the Vector so their indices stay aligned.
				int cur=ll.size()-1;
				if (cur>=0)
				{
					ll.delete(cur);
					refuels.removeElementAt(cur);
				}
				switchDisplayable(null, getLstRefuels());
				return;
			}

		}
		else if (displayable == dispRefuelForm)
		{
			if (command == cmdBack)
			{
				switchDisplayable(null, getLstRefuels());
				return;
			}
		}
		else if (displayable == fillEditForm)
		{
			if (command == cmdCancel)
			{
				switchDisplayable(null, getFormMain());
				return;
			}
			else if (command == cmdOk)
			{
				if(saveNewRefuel())
				{
					switchDisplayable(null, getFormMain());
				}
				return;
				
			}
		}
		else if (displayable == statisticForm)
		{
			if (command == cmdBack)
			{
				switchDisplayable(null, getFormMain());
				return;
			}
		}
		else if (displayable == lstRefuels)
		{
			if (command == List.SELECT_COMMAND)
			{
				lstRefuelsAction();
				return;
			}
			else if (command == cmdBack)
			{
				// refreshRefuelList rebuilds the rows every time the list is opened, so emptying
				// it here loses nothing.
				getLstRefuels().deleteAll();
				switchDisplayable(null, getFormMain());
				return;
			}
			else if (command == cmdDelItem)
			{
				if (getLstRefuels().size()>0)
					switchDisplayable(null, getFormAlertDelItem());
				return;
			}
			else if (command == cmdOpen)
			{
				List ll= getLstRefuels();
				int cur=ll.getSelectedIndex();
				if (cur>=0)
				{
					// The List was filled from refuels in order, so the selected row index picks
					// the matching entry.
					FuelEntry ent=(FuelEntry) refuels.elementAt(cur);
					String tmp= formatDate(ent.date)+" "+Integer.toString(ent.odometer);
					getStrDateOdometer().setText(tmp);
					// The sum is liters times price cut to two decimals: 40 L at 45.5 scales to
					// 182000, shown as 1820.0.
					float d=  (int)(ent.cost*ent.fuelAmount*100.0f);
					float summ=(float)(d/100.0);
					tmp=(Float.toString(ent.fuelAmount)+"*"+Float.toString(ent.cost)+"="+ Float.toString(summ));
					getStrPriceLiters().setText(tmp);
					tmp=ent.note;
					getStrRemark().setText(tmp);
					tmp="";
					// The first entry has no predecessor, so its distance and consumption line
					// stays empty.
					if (cur>0)
					{
						FuelEntry entPrev=(FuelEntry) refuels.elementAt(cur-1);
						int run=ent.odometer-entPrev.odometer;
						// Consumption per 100 km cut to two decimals: 40 L over 500 km gives
						// 10000*40/500 = 800, shown as 8.0.
						float cons=(int)(10000.0f*ent.fuelAmount/run);
						cons=(float)(cons/100.0);
						tmp=Integer.toString(run)+"км, "+Float.toString(cons)+" л/100км";
					}
					getStrLocalStat().setText(tmp);
					
				}
				switchDisplayable(null, getFormDispRefuel());

				return;
			}
		}
	}

	//--------------end of displayables functions-------------
	public void commandAction(Command command, Item item) {
		// Handles commands attached to single StringItems on the main and options forms, matched
		// by item identity, in the same way as the screen-level overload.
		if (item == this.strExit) {
			if (command == exitCommand) {
				exitMIDlet();
				return;
			}
		}
		else if (item == strExport)
		{
			if  (command == cmdOk )
			{
		        try {
					String path="";
					// Export writes to the card folder when hasExternalStorage finds it, otherwise
					// to phone memory; importCsv searches the same two places for the same file
					// name.
					if(hasExternalStorage()) 
						path="file:///e:/MSSEMC/Media files/other/";
					else
						path="file:///c:/other/";
					path+="fillings.csv";
										
		            FileConnection fconn = (FileConnection)Connector.open(path);
		            // Create the file if it does not exist.
		            if (!fconn.exists()) {
		                fconn.create();
		            } else {
		                // the output stream does not drop the old content
		                fconn.truncate(0);
		            }
		            DataOutputStream os = fconn.openDataOutputStream();
		        
		            FuelEntry ent = null;
		            int size=refuels.size();
		            
		            // UTF-16 big-endian byte order mark
		            os.writeByte(0xfe);
		            os.writeByte(0xff);
		            String buff="пробег;дата;литры;цена;примечание";
		            // writeChars emits each char as two big-endian bytes to match the mark. Each
		            // entry is written with CRLF before it, so the file has no line break after
		            // its last entry.
		            os.writeChars(buff);
		            for (int i=0;i<size;i++)
		            {
		                ent=(FuelEntry)refuels.elementAt(i);
		                String csv=ent.toCsvLine();
		                buff="\r\n"+csv;
		                os.writeChars(buff);
		            }
    
		            fconn.close();            
		            os.close();
		        
		            infoMsg("Сохранено в файл:"+path);
		        }
		        catch (Exception e) {        
		            // Any failure, such as a missing folder, ends as an error alert carrying the
		            // exception's message.
		            errorMsg(e.getMessage());   
		        }   
				
				return;
			}
		}
		else if (item == strImport)
		{
			if  (command == cmdOk )
			{
				importCsv();
				return;
			}
		}
		else if (item == strNewFill)
		{
			if  (command == cmdOpen )
			{
				// Prefills the form from the newest entry: price and liters are copied, the sum is
				// cleared and an odometer hint is set.
				getDtFillDate().setDate(new Date());
				try
				{
					// lastElement throws NoSuchElementException on an empty Vector, and the catch
					// below then skips all prefilling except the date.
					FuelEntry lastfill=(FuelEntry)refuels.lastElement();
					getTxtPrice().setString(Float.toString(lastfill.cost));
					getTxtLiters().setString(Float.toString(lastfill.fuelAmount));
					getTxtSumm().setString("");
					int suggestedOdometer=0;
					int size=refuels.size();
					if (size>1)
					{
						FuelEntry first=(FuelEntry) refuels.firstElement();
						suggestedOdometer=(lastfill.odometer+((lastfill.odometer-first.odometer)/size));
						suggestedOdometer/=100;
					}
					else
						suggestedOdometer=lastfill.odometer/1000;
					getTxtOdometer().setString(Integer.toString(suggestedOdometer));
					
				}catch(NoSuchElementException e) {;}

				// Calling the state handler by hand computes the sum from the copied liters and
				// price and sets the field locks before the form appears.
				itemStateChanged(getTxtPrice());

				switchDisplayable(null, getFormFillEdit());
				Display.getDisplay(this).setCurrentItem(getTxtOdometer());
				return;
			}
		}
		else if (item == strOpAbout)
		{
			if  (command == cmdOpen )
			{
				switchDisplayable(null, getFormAbout());
				return;
			}
		}
		else if (item == strOptBack)
		{
			if  (command == cmdBack )
			{
				switchDisplayable(null, getFormMain());
				return;
			}
		}
		else if (item == strOptDeleteAll)
		{
			if  (command == cmdOpen )
			{
				switchDisplayable(null, getFormAlert());
				return;
			}
		}
		else if (item == strOptions)
		{
			if  (command == cmdOpen )
			{
				switchDisplayable(null, getFormOptions());
				return;
			}
		}
		else if (item == strRefuelList)
		{
			if  (command == cmdOpen )
			{
				// The rows are rebuilt from refuels here so they show entries added or imported
				// since the last visit.
				refreshRefuelList();
				switchDisplayable(null, getLstRefuels());
				return;
			}
		}
		else if (item == strStatistic)
		{
			if  (command == cmdOpen )
			{
				// Statistics are recomputed from the current Vector each time the screen opens.
				computeStatistics();
				switchDisplayable(null, getFormStatistic());
				return;
			}
		}
	}

	public Form getFormMain() {
		if (mainForm == null) {
			// Like every getter in the class, this builds its object on the first call and returns
			// the cached instance afterwards.
			mainForm = new Form("Расход топлива", new Item[] {getStrNewFill(), getStrRefuelList(), getStrStatistic(), getStrOptions(), getStrExit()});
		}
		return mainForm;
	}

	public StringItem getStrNewFill() {
		if (strNewFill == null) {
			strNewFill = new StringItem("", "Новая заправка");
			strNewFill.addCommand(getCmdOpen());
			strNewFill.setItemCommandListener(this);
			strNewFill.setDefaultCommand(getCmdOpen());
			strNewFill.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VSHRINK);
		}
		return strNewFill;
	}

	public StringItem getStrRefuelList() {
		if (strRefuelList == null) {
			strRefuelList = new StringItem("", "Список");
			strRefuelList.addCommand(getCmdOpen());
			strRefuelList.setItemCommandListener(this);
			strRefuelList.setDefaultCommand(getCmdOpen());
			strRefuelList.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VSHRINK);
		}
		return strRefuelList;
	}

	public StringItem getStrStatistic() {
		if (strStatistic == null) {
			strStatistic = new StringItem("", "Статистика");
			strStatistic.addCommand(getCmdOpen());
			strStatistic.setItemCommandListener(this);
			strStatistic.setDefaultCommand(getCmdOpen());
			strStatistic.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VSHRINK);
		}
		return strStatistic;
	}

	public StringItem getStrOptions() {
		if (strOptions == null) {
			strOptions = new StringItem("", "Настройки");
			strOptions.addCommand(getCmdOpen());
			strOptions.setItemCommandListener(this);
			strOptions.setDefaultCommand(getCmdOpen());
			strOptions.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VSHRINK);
		}
		return strOptions;
	}

	public StringItem getStrExit() {
		if (strExit == null) {
			strExit = new StringItem("", "Выход");
			strExit.addCommand(getExitCommand());
			strExit.setItemCommandListener(this);
			strExit.setDefaultCommand(getExitCommand());
			strExit.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VSHRINK);
		}
		return strExit;
	}





	public Form getFormFillEdit() {
		if (fillEditForm == null) {
			fillEditForm = new Form("новая заправка:", new Item[] {getDtFillDate(), getTxtOdometer(), getTxtLiters(), getTxtPrice(), getTxtSumm(), getTxtRemark()});
			fillEditForm.addCommand(getCmdOk());
			fillEditForm.addCommand(getCmdCancel());
			fillEditForm.setCommandListener(this);
			fillEditForm.setItemStateListener(this);
		}
		return fillEditForm;
	}

	public DateField getDtFillDate() {
		if (dtFillDate == null) {
			dtFillDate = new DateField("Дата:", DateField.DATE);
			dtFillDate.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_VCENTER | Item.LAYOUT_SHRINK | Item.LAYOUT_VSHRINK);
			dtFillDate.setDate(new Date(System.currentTimeMillis()));
		}
		return dtFillDate;
	}

	public TextField getTxtOdometer() {
		if (txtOdometer == null) {
			txtOdometer = new TextField("Одометр:", null, 32, TextField.NUMERIC);
			txtOdometer.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK | Item.LAYOUT_VSHRINK);
			txtOdometer.setInitialInputMode("UCB_BASIC_LATIN");
		}
		return txtOdometer;
	}

	public TextField getTxtLiters() {
		if (txtLiters == null) {
			txtLiters = new TextField("Литры:", null, 32, TextField.DECIMAL );
			txtLiters.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK | Item.LAYOUT_VSHRINK);
			txtLiters.setInitialInputMode("UCB_BASIC_LATIN");
		}
		return txtLiters;
	}

	public TextField getTxtPrice() {
		if (txtPrice == null) {
			txtPrice = new TextField("Цена:", null, 32, TextField.DECIMAL );
			txtPrice.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK | Item.LAYOUT_VSHRINK);
			txtPrice.setInitialInputMode("UCB_BASIC_LATIN");
		}
		return txtPrice;
	}

	public TextField getTxtSumm() {
		if (txtSumm == null) {
			txtSumm = new TextField("Сумма:", null, 32, TextField.DECIMAL );
			txtSumm.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_SHRINK | Item.LAYOUT_VSHRINK);
			txtSumm.setInitialInputMode("UCB_BASIC_LATIN");
		}
		return txtSumm;
	}

	public TextField getTxtRemark() {
		if (txtRemark == null) {
			txtRemark = new TextField("Примечание", null, 32, TextField.ANY );
			txtRemark.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_SHRINK | Item.LAYOUT_VSHRINK );
			txtRemark.setInitialInputMode("UCB_CYRILLIC");
		}
		return txtRemark;
	}

	public List getLstRefuels() {
		if (lstRefuels == null) {
			lstRefuels = new List("все заправки", Choice.IMPLICIT);
			lstRefuels.addCommand(getCmdOpen());
			lstRefuels.addCommand(getCmdBack());
			lstRefuels.addCommand(getCmdDelItem());
			lstRefuels.setCommandListener(this);
			lstRefuels.setFitPolicy(Choice.TEXT_WRAP_OFF);
			// The open command replaces the implicit select command, so choosing a row runs the
			// cmdOpen branch of commandAction.
			lstRefuels.setSelectCommand(getCmdOpen());
		}
		return lstRefuels;
	}

	public void lstRefuelsAction() {
		getLstRefuels().getString(getLstRefuels().getSelectedIndex());
	}

	public Form getFormDispRefuel() {
		if (dispRefuelForm == null) {
			dispRefuelForm = new Form("", new Item[]{getStrDateOdometer(), getStrPriceLiters(), getStrRemark(), getStrLocalStat() });
			dispRefuelForm.addCommand(getCmdBack());
			dispRefuelForm.setCommandListener(this);
		}
		return dispRefuelForm;
	}

	public StringItem getStrDateOdometer() {
		if (strDateOdometer == null) {
			strDateOdometer = new StringItem("Дата/км", " ");
			strDateOdometer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		}
		return strDateOdometer;
	}

	public StringItem getStrPriceLiters() {
		if (strPriceLiters == null) {
			strPriceLiters = new StringItem("Цена*литры=сумма", "0");
			strPriceLiters.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		}
		return strPriceLiters;
	}

	public StringItem getStrRemark() {
		if (strRemark == null) {
			strRemark = new StringItem("", "Примечание");
			strRemark.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		}
		return strRemark;
	}

	public StringItem getStrLocalStat() {
		if (strLocalStat == null) {
			strLocalStat = new StringItem("Пробег, расход", "0");
		}
		return strLocalStat;
	}

	public Form getFormAlertDelItem() {
		if (alertDelItemForm == null) {
			alertDelItemForm = new Form("Подтверждение", new Item[] { getDelItemMsg() });
			alertDelItemForm.addCommand(getCmdOk());
			alertDelItemForm.addCommand(getCmdCancel());
			alertDelItemForm.setCommandListener(this);
		}
		return alertDelItemForm;
	}

	public StringItem getDelItemMsg() {
		if (delItemMsg == null) {
			delItemMsg = new StringItem("", "Последняя запись будет удалена из списка. Продолжить?");
			delItemMsg.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VEXPAND);
		}
		return delItemMsg;
	}

	public Form getFormStatistic() {
		if (statisticForm == null) {
			statisticForm = new Form("статистика", new Item[] { getStrTotalRun(), getStrTotalPeriod(), getStrTotalLiter(), getStrTotalCost(), getStrTotalConsumption(), getStrTotalOneLiterPrice(), getStrTotalOneKmPrice(), getStrTotalKmPerDay() });
			statisticForm.addCommand(getCmdBack());
			statisticForm.setCommandListener(this);
		}
		return statisticForm;
	}

	public StringItem getStrTotalRun() {
		if (totalRun == null) {
			totalRun = new StringItem("Пробег", "");
		}
		return totalRun;
	}

	public StringItem getStrTotalPeriod() {
		if (totalPeriod == null) {
			totalPeriod = new StringItem("За период", "");
		}
		return totalPeriod;
	}

	public StringItem getStrTotalLiter() {
		if (totalLiter == null) {
			totalLiter = new StringItem("Всего горючего", "0");
		}
		return totalLiter;
	}

	public StringItem getStrTotalCost() {
		if (totalCost == null) {
			totalCost = new StringItem("Истрачено", "0");
		}
		return totalCost;
	}

	public StringItem getStrTotalConsumption() {
		if (totalConsumption == null) {
			totalConsumption = new StringItem("Ср. расход", "0");
		}
		return totalConsumption;
	}

	public StringItem getStrTotalOneLiterPrice() {
		if (totalOneLiterPrice == null) {
			totalOneLiterPrice = new StringItem("Ср. цена литра", "0");
		}
		return totalOneLiterPrice;
	}

	public StringItem getStrTotalOneKmPrice() {
		if (totalOneKmPrice == null) {
			totalOneKmPrice = new StringItem("Ср. стоим 1 км", "0");
		}
		return totalOneKmPrice;
	}

	public StringItem getStrTotalKmPerDay() {
		if (totalKmPerDay == null) {
			totalKmPerDay = new StringItem("Ср. дневной пробег", "0");
		}
		return totalKmPerDay;
	}

	public Form getFormOptions() {
		if (optionsForm == null) {
			optionsForm = new Form("настройки", new Item[] { getStrOptDeleteAll(), getStrOpAbout(), getStrExport(), getStrImport(), getStrOptBack() });
		}
		return optionsForm;
	}

	public StringItem getStrOptDeleteAll() {
		if (strOptDeleteAll == null) {
			strOptDeleteAll = new StringItem("", "Стереть все записи.");
			strOptDeleteAll.addCommand(getCmdOpen());
			strOptDeleteAll.setItemCommandListener(this);
			strOptDeleteAll.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VSHRINK);
		}
		return strOptDeleteAll;
	}

	public StringItem getStrOpAbout() {
		if (strOpAbout == null) {
			strOpAbout = new StringItem("", "О программе");
			strOpAbout.addCommand(getCmdOpen());
			strOpAbout.setItemCommandListener(this);
			strOpAbout.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VSHRINK);
		}
		return strOpAbout;
	}

	public StringItem getStrOptBack() {
		if (strOptBack == null) {
			strOptBack = new StringItem("", "Назад");
			strOptBack.addCommand(getCmdBack());
			strOptBack.setItemCommandListener(this);
			strOptBack.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VSHRINK);
		}
		return strOptBack;
	}

	public Form getFormAlert() {
		if (alertForm == null) {
			alertForm = new Form("Подверждение", new Item[] { getStrAlertMsg() });
			alertForm.addCommand(getCmdOk());
			alertForm.addCommand(getCmdCancel());
			alertForm.setCommandListener(this);
		}
		return alertForm;
	}

	public StringItem getStrAlertMsg() {
		if (strAlertMsg == null) {
			strAlertMsg = new StringItem("", "Все данные о заправках будут удалены. Продолжить?");
			strAlertMsg.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER | Item.LAYOUT_EXPAND | Item.LAYOUT_VEXPAND);
		}
		return strAlertMsg;
	}

	public Form getFormAbout() {

		if (aboutForm == null) {
			aboutForm = new Form("О Программе", new Item[] { getAboutVersion(), getAuthorLabel(), getContact() });
			aboutForm.addCommand(getCmdBack());
			aboutForm.setCommandListener(this);
		}
		return aboutForm;
	}

	public StringItem getAboutVersion() {
		if (aboutVersion == null) {
			aboutVersion = new StringItem("", "Статистика заправок v1.1");
			aboutVersion.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		}
		return aboutVersion;
	}

	public StringItem getAuthorLabel() {
		if (authorLabel == null) {
			authorLabel = new StringItem("Сделано в fuelstats.example", "(c) Пётр Сидоров, 2006-2009");
		}
		return authorLabel;
	}

	public StringItem getContact() {
		if (contact == null) {
			contact = new StringItem("", " author@fuelstats.example");
		}
		return contact;
	}

	public Command getCmdOpen() {
		if (cmdOpen == null) {
			cmdOpen = new Command("Откр.", "Открыть", Command.OK, 1);
		}
		return cmdOpen;
	}

	public Command getCmdOk() {
		if (cmdOk == null) {
			cmdOk = new Command("ОК", "ОК", Command.OK, 1);
		}
		return cmdOk;
	}

	public Command getCmdCancel() {
		if (cmdCancel == null) {
			cmdCancel = new Command("Отмена", Command.CANCEL, 1);
		}
		return cmdCancel;
	}

	public Command getCmdBack() {
		if (cmdBack == null) {
			cmdBack = new Command("Назад", "Назад", Command.BACK, 8);
		}
		return cmdBack;
	}

	public Command getCmdDelItem() {
		if (cmdDelItem == null) {
			cmdDelItem = new Command("Уд. посл.", "Удалить последний", Command.ITEM, 7);
		}
		return cmdDelItem;
	}

	public Command getExitCommand() {
		if (exitCommand == null) {
			exitCommand = new Command("Выход", "Выход", Command.EXIT, 1);
		}
		return exitCommand;
	}

	public StringItem getStrExport() {
		if (strExport == null) {
			strExport = new StringItem("", "Экспорт");
			strExport.addCommand(getCmdOk());
			strExport.setItemCommandListener(this);
			strExport.setDefaultCommand(getCmdOk());
			strExport.setLayout(Item.LAYOUT_CENTER);
		}
		return strExport;
	}

	public StringItem getStrImport() {
		if (strImport == null) {
			strImport = new StringItem("", "Импорт");
			strImport.addCommand(getCmdOk());
			strImport.setItemCommandListener(this);
			strImport.setDefaultCommand(getCmdOk());
			strImport.setLayout(Item.LAYOUT_CENTER);
		}
		return strImport;
	}

	public Display getDisplay() {
		return Display.getDisplay(this);
	}

	/**
	 * destroyApp(true) runs saveFills, so leaving through the Exit item stores the entries before
	 * notifyDestroyed.
	 */
	public void exitMIDlet() {
		getDisplay().setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}

	// true when the field is editable
	static private boolean isUnlocked(TextField tf)
	{
		if ((tf.getConstraints() & TextField.UNEDITABLE)==0)
			return true;
		else
			return false;
	}
	
	/**
	 * Keeps liters and sum consistent through the price: whichever of the two holds text drives
	 * the other, which is made read-only while computed. Step 1 runs first, so while liters has
	 * text the sum is locked and step 2 is skipped; a typed sum drives liters only while liters is
	 * empty.
	 */
	public void itemStateChanged(Item item) {
		TextField summ=getTxtSumm();
		TextField liters=getTxtLiters();
		// Only the three amount fields take part; changes to date, odometer or remark are ignored.
		if ((item != summ)  && (item != liters) && (item!=getTxtPrice()))
				return;
		String sLiters=liters.getString();
		String sSumm=summ.getString();

		//1. liters->summ
		if(isUnlocked(liters))
		{
				if (sLiters.length()!=0)
				{
					// The sum is locked and recomputed; a parse failure or a non-positive result
					// leaves it empty. For example, 40 L at 45.5 gives 1820.0.
					int cs=summ.getConstraints()|TextField.UNEDITABLE;	
					try {summ.setConstraints(cs);}catch(Exception e){}
					summ.setString("");
					try {
						float litersVal=Float.parseFloat(sLiters);
						float priceVal=Float.parseFloat(getTxtPrice().getString());
						
						float d=  (int)(litersVal*priceVal*100.0f);
						float val=d/100.0f;
						
						if (val>0.0f)
							summ.setString(Float.toString(val));
					} catch(Exception e) {;}
				}
				else
				{
					// With liters empty the sum is unlocked again, and if liters itself was edited
					// the sum is cleared too.
					int cs=summ.getConstraints()&(~TextField.UNEDITABLE);
					try {summ.setConstraints(cs);}catch(Exception e){}
					if (item==liters) {summ.setString("");return;}
				}
		}
		
		//2. summ->liters
		if(isUnlocked(summ))
		{
			liters.setString("");
			if (sSumm.length()!=0)
			{
				int cs=liters.getConstraints()|TextField.UNEDITABLE;	
				try {liters.setConstraints(cs);}catch(Exception e){}
				try
				{
					float fps=Float.parseFloat(getTxtPrice().getString());
					if (fps>0)
					{
						// Liters are sum divided by price, cut to one decimal: a sum of 1000 at
						// 45.5 gives 219.78, truncated to 219 and shown as 21.9.
						float f=(int)(Float.parseFloat(sSumm)*10.0f/fps);
						f/=10.0f;
						if (f>0.0)
							liters.setString(Float.toString(f));
					}
				} catch (Exception e) {;}
			}
			else 
			{
				// An empty sum unlocks liters so they can be typed again.
				int cs=liters.getConstraints()&(~TextField.UNEDITABLE);
				try {liters.setConstraints(cs);}catch(Exception e){}
				return;
			}
		}

	}

	/**
	 * An Alert set on its own returns to the screen that was current before it; this one closes
	 * after five seconds.
	 */
	public void errorMsg(String msg) {
		Alert alert = new Alert("Ошибка:", msg, null, AlertType.ERROR);
		alert.setTimeout(5000);
		display.setCurrent(alert);
	}

	public void infoMsg(String msg) {
		Alert alert = new Alert("Информация:", msg, null, AlertType.INFO);
		alert.setTimeout(7000);
		display.setCurrent(alert);
	}

	/**
	 * Probes the card folder; if the connection cannot even be opened, no card is assumed.
	 */
	private static boolean hasExternalStorage()
	{
		FileConnection fconn;
		try{fconn=(FileConnection)Connector.open("file:///e:/MSSEMC/Media files/other");}
		catch(Exception e){return false;}
        boolean exists=fconn.exists();
        try{fconn.close();}catch(Exception e){}
        return exists;
	}

	/**
	 * Merges an imported entry while keeping refuels ordered by odometer. If an entry with that
	 * odometer exists, its fields are overwritten, it is marked dirty and 0 is returned. Otherwise
	 * the entry goes before the first larger odometer, or at the end, and 1 is returned. For
	 * example, 100, 300 plus 200 gives 100, 200, 300.
	 */
	private int addEntry(FuelEntry fe)
	{
		FuelEntry ent;
        int size=refuels.size();
		for (int i=0; i<size; i++) 
		{
			ent= (FuelEntry)refuels.elementAt(i);
			if (ent.odometer==fe.odometer)
			{
				ent.fuelAmount=	fe.fuelAmount; 
				ent.cost = fe.cost;
				ent.date = fe.date;
				ent.note = fe.note;
				ent.dirty=true;
				return 0;
			}
			else if (ent.odometer>fe.odometer) 
			{
				refuels.insertElementAt(fe, i);
				return 1;
			}
		}
		refuels.addElement(fe); 
		return 1;
	}
	
	/**
	 * Reads fillings.csv as UTF-16BE: it checks the byte order mark, drops the header, then splits
	 * the rest on newline chars into one FuelEntry per line. Lines with a positive odometer and
	 * fuel amount go through addEntry, so importing the same file twice replaces entries instead
	 * of duplicating them. The count shown also includes lines that were skipped.
	 */
	private void importCsv()
	{
		int lines=0;
		try
		{
			FileConnection fc=null;
			// Opening the card throws on a phone without one, as hasExternalStorage expects.
			try{fc=(FileConnection)Connector.open("file:///e:/MSSEMC/Media files/other/fillings.csv");}catch(Exception e){}
			if (fc==null || fc.exists()==false)
			{
				if (fc!=null) fc.close();
				// Falls back to phone memory when the card path cannot be opened or has no file.
				fc=(FileConnection)Connector.open("file:///c:/other/fillings.csv");
				if (fc.exists()==false){
					errorMsg("Не удалось найти файл fillings.csv в папках 'Прочее'"); 
					return;
				}
			}
			String line="";
			DataInputStream is=fc.openDataInputStream();
			
			is.available();
			// the file must start with a UTF-16 big-endian byte order mark
			int b=is.readByte();
			// readByte returns a signed value, so the mark is compared as (byte)0xfe; a mismatch
			// rejects the file before any entry is read.
			if ((byte)0xfe!= b)
			{
				errorMsg("Неизвестный формат (1): "+Integer.toString(b));
				return;
			}
			b=is.readByte();
			if ((byte)0xff!= b)
			{
				errorMsg("Неизвестный формат (2):"+Integer.toString(b));
				return;
			}
			
			char c;
			// skip the header line
			for (;;)
			{
				// A file that ends inside the header throws EOFException here, and the outer catch
				// turns it into an error alert.
				c=is.readChar();
				if ('\n'==c) break;
			}
			
			for(;;)
			{
				try
				{
					c=is.readChar(); 
				}catch(EOFException e) // end of file also ends the last line
				{	
					// The last line has no trailing newline and is handled here on end of file;
					// any text of 12 chars or fewer is dropped.
					if (line.length()>12)
					{
						lines++;
						FuelEntry ent=new FuelEntry(line);
						if ((ent.odometer>0)&&(ent.fuelAmount>0))
							addEntry(ent);
						line=""; 
					}
					fc.close();
					is.close();
					break;
				}
				if ('\n'==c)
				{
					lines++;
					try{
						// A line that fails to parse is skipped and reading goes on with the next
						// one.
						FuelEntry ent=new FuelEntry(line);
						if ((ent.odometer>0)&&(ent.fuelAmount>0))
							addEntry(ent);
					}catch(Exception e){; }
					line="";
				}
				else
					line+=c;
			}
		}
		catch (Exception e)
		{
			errorMsg(e.getMessage());
			return;
		}
		infoMsg("Строк импортировано:"+Integer.toString(lines));
	}

	/**
	 * Validates the edit form and appends one entry; on the first failure it shows an alert and
	 * returns false, so the caller keeps the form open. Empty fields make parsing throw
	 * NumberFormatException. The odometer must exceed the last entry's and the date must not
	 * precede it, which keeps refuels ordered without a search.
	 */
	private boolean saveNewRefuel()
	{
		int odometer=0;//in km
		long date;
		float price=0.0f; //cost of 1 liter
		String remark;
		float liters=0.0f;
		try{
			odometer=Integer.parseInt(getTxtOdometer().getString());
			date=getDtFillDate().getDate().getTime();
			price=Float.parseFloat(getTxtPrice().getString());
			remark=getTxtRemark().getString();
			liters=Float.parseFloat(getTxtLiters().getString());
		}catch(NumberFormatException e) 
		{
			errorMsg("Ошибка данных!");
			return false;
		}

		if (refuels.size()>0)
		{
			FuelEntry fe=(FuelEntry) refuels.lastElement();
			if (fe.odometer>=odometer)
			{
				errorMsg("Пробег неверный!");
				return false;
			}
			if (fe.date>date)
			{
				errorMsg("Неверная дата!");
				return false;
			}
		}
		if (price<=0.0F)
		{
			errorMsg("Неверная стоимость!");
			return false;
		}
		if (liters<=0.0F)
		{
			errorMsg("Литры не верны!");
			return false;
		}

		// Liters are cut to one decimal: 35.67 becomes 356, then 35.6. The price is stored as
		// typed.
		liters=(int)(liters*10.0f);
		liters=(float)(liters/10.0);

		FuelEntry ne=new FuelEntry(odometer, date, liters, price, remark);
		refuels.addElement(ne); 
		return true;
	}
	
	public int compare(byte a[], byte b[])
	{
		return 0;
	}
	/**
	* Loads the refuels from the record store.
	*/
	public void loadFills()
	{
 	 try
		{
			// Opening without create fails when no store exists yet, leaving refuels empty.
			recordStore = RecordStore.openRecordStore("Refuels.dat",false);
		}catch(RecordStoreException e)
		{
			recordStore=null;
			return;
		}
	if (recordStore!=null)
	{
		boolean cont=true;
		// Reads record ids 1, 2, 3 and onward until FuelEntry.load returns false; the assignment
		// in the condition both ends the loop and keeps the failed entry out of the Vector.
		for (int i=1; cont; i++)
		{
			FuelEntry fe=new FuelEntry();
			if (cont=fe.load(i,recordStore))
			refuels.addElement(fe); 
		}
		try{
			recordStore.closeRecordStore();
			}catch(RecordStoreException e){}
		recordStore=null;
	}
	}
	public void saveFills()
	{
		try { 
			// Opens the store, creating it if needed; each store error shows its own alert and
			// cancels the whole save.
			recordStore=RecordStore.openRecordStore("Refuels.dat",true);
			recordStore.getNumRecords();
		} catch (RecordStoreFullException e) {
			errorMsg("Нет места для сохранения данных");
			recordStore=null;
			return;
		} catch (RecordStoreNotOpenException e) {	
			errorMsg("Не могу открыть данные");
			recordStore=null;
			return;
		} catch (RecordStoreException e) {
			errorMsg("Ошибка работы с данными"); 
			recordStore=null;
			return;
		}
		
		if (recordStore!=null)
		{
			int i=0;
			FuelEntry fe;
			for (i=0; i<refuels.size();i++)
			{
				fe=(FuelEntry) refuels.elementAt(i);
				// Entries go to record ids 1..n in list order, the same order loadFills reads them
				// back. An import may have moved a stored entry, so each one is rewritten.
				fe.dirty=true;
				if(false==fe.save(i+1,recordStore))
				{
					errorMsg("Ошибка 2 при сохранении данных !");
					break;
				}
			}
			// write an empty entry after the last one
			fe=new FuelEntry();
			fe.save(i+1,recordStore);
	
			
			try{
				recordStore.closeRecordStore();
				}catch(RecordStoreException e){}
			recordStore=null;
		}

	}
	
	/**
	 * Left-pads values below 10 with a zero: 7 gives "07", 12 gives "12".
	 */
	public String twoDigits(int i)
	{
		if (i<10)
			return "0"+i;
		else
			return ""+i;
	}
	
	/**
	 * Formats a millisecond timestamp as dd.mm.yy in the default time zone. Calendar.MONTH counts
	 * from 0, hence the +1, and the year is shown minus 2000, so 2008 becomes 08.
	 */
	private String formatDate(long date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(date));
		return twoDigits(cal.get(Calendar.DATE))+"."+twoDigits(1+ cal.get(Calendar.MONTH))+"."+twoDigits(cal.get(Calendar.YEAR)-2000);
	}
	
	
	/**
	 * Each row shows date then odometer, for example "05.03.08 12500", one row per entry in
	 * refuels order.
	 */
	private void refreshRefuelList()
	{
		FuelEntry ent = null;
		List lst= getLstRefuels();
		lst.deleteAll();
		int size=refuels.size();
		for (int i=0; i<size; i++)
		{
			ent=(FuelEntry)refuels.elementAt(i);
			String tmp=formatDate(ent.date)+" "+Integer.toString(ent.odometer);
			lst.append( tmp, null);
		}
		
	}
	/**
	 * With fewer than two entries the method returns at once and the form keeps its previous text.
	 * Liters and cost are summed over every entry but the last, and distance runs from the first
	 * to the last odometer. Example: odometers 10000, 10500, 11000, liters 40, 38, 42 and prices
	 * 45, 46, 47 over 30 days give 78 L, cost 3548.0 and 7.8 L/100 km.
	 */
	private void computeStatistics()
	{
		int size=refuels.size();

		if (size<2) return;

		double totalLiters=0.0;
		float avgOneKmCost=0.0f;
		float avgOneLiterCost=0.0f;
		double totalCost=0.0;
		FuelEntry ent = null;
		for (int i=0; i<(size-1); i++)
		{
			ent=(FuelEntry)refuels.elementAt(i);
			totalLiters+=ent.fuelAmount;
			totalCost+=(ent.cost*ent.fuelAmount);
		}

		// Totals are truncated, not rounded: cost to cents and liters to tenths.
		totalCost=(long)(totalCost*100.0);
		totalCost/=100.0;

		totalLiters=(long)(totalLiters*10.0);
		totalLiters /=10.0;

		FuelEntry fe=(FuelEntry) refuels.firstElement();
		FuelEntry le=(FuelEntry) refuels.lastElement();

		int totalRun=le.odometer-fe.odometer;
		
		double avgConsumption=totalLiters*10000.0/totalRun;
		avgConsumption=(int)avgConsumption;
		avgConsumption/=100.0;

		// Cost per km and per liter are cut to cents: in the example above, 354800/1000 gives 3.54
		// and 354800/78 gives 45.48.
		float cents=(int)(totalCost*100.0/totalRun);
		avgOneKmCost=cents/100.0f;

		cents=(int)(totalCost*100.0/totalLiters);
		avgOneLiterCost=cents/100.0f;

		// Whole days between the first and last dates; a same-day span counts as one day so the
		// per-day figure has a nonzero divisor. In the example above, 1000*10/30 = 333 gives 33.3
		// km per day.
		long runDays=(le.date-fe.date)/86400000L;
		
		if (runDays==0) runDays=1;
			int kmPerDay=(totalRun*10/(int)(runDays));

		float fkmPerDay=kmPerDay/10.0f;


		//update form
		getStrTotalRun().setText(Integer.toString(totalRun));
		getStrTotalPeriod().setText(formatDate(fe.date)+"-"+formatDate(le.date));
		getStrTotalLiter().setText(Double.toString(totalLiters));
		getStrTotalConsumption().setText(Double.toString(avgConsumption));
		getStrTotalCost().setText(Double.toString(totalCost));
		getStrTotalOneLiterPrice().setText(Float.toString(avgOneLiterCost));
		getStrTotalOneKmPrice().setText(Float.toString(avgOneKmCost));
		getStrTotalKmPerDay().setText(Float.toString(fkmPerDay));
	}

	public void startApp() {
		if (paused) {
			resumeMIDlet();
		} else {

			// loadFills runs only on the first start. A resume after pauseApp skips it, so the
			// entries already in memory are not appended a second time.
			loadFills();
			startMIDlet();
		}
		paused=false;
	}

	/**
	* Called when MIDlet is paused.
	*/
	public void pauseApp() {
		paused=true;
	}

	/**
	* Called to signal the MIDlet to terminate.
	* @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
	*/
	public void destroyApp(boolean unconditional) {
		// Entries are written to the record store only here, whether the platform destroys the
		// MIDlet or the Exit item does.
		saveFills();
	}
}
