/*
 * FuelEntry holds one fuel fill-up and moves it between three forms: public fields in memory, a
 * semicolon-separated text line, and a binary record in an MIDP RecordStore. The text constructor
 * and parseDate read the text form, while toCsvLine and twoDigits write it. save and load use the
 * binary form with the same field order. The dirty flag links them: constructors set it, save
 * writes only dirty entries and clears the flag on success, and load clears it after reading.
 */
package MiviFen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class FuelEntry
{
    public int       odometer;  // odometer reading at time of fill
    public long      date;      // date of fueling
    public float     fuelAmount; // amount of fuel refilled
    public float     cost;       // cost of the fill
    public String    note;       // User specified note
    private int      recordType; // defined to be RecordTypeFillup
    private int      reserved;   // reserved, always 0
    /**
     * save writes only while this is true, so code that changes a public field must set it again
     * for the change to be stored.
     */
    public boolean   dirty;      // this has unsaved data

    /**
     * Written into every saved record after the note; load stops reading before this value.
     */
    private static final int RecordTypeFillup = 95;

    // Creates an empty/invalid object
    public FuelEntry()
    {
	this.odometer = 0;
	this.fuelAmount = 0.0f;
	this.date = 0;
	this.cost = 0.0f;
	this.note = "";
	this.recordType = RecordTypeFillup;
	this.reserved = 0;
	this.dirty = true;
    }

    // Creates object from data passed in.
    public FuelEntry(int odometerReading, long fuelDate, float fillAmount, float costOfFill, String userNote)
    {
	this.odometer = odometerReading;
	this.fuelAmount = fillAmount;
	// A zero date means "now" and is replaced with the current time in milliseconds.
	if (0 == fuelDate)
	{
	    Date d = new Date();
	    fuelDate = d.getTime();
	}
	this.date = fuelDate;
	this.cost = costOfFill;
	this.note = userNote;
	this.recordType = RecordTypeFillup;
	this.dirty = true;
    }

    // Creates object from string from csv file, separators are ';'.
    public FuelEntry(String data)
    {
	// set up defaults
	this.odometer = 0;
	this.date = 0;
	this.fuelAmount = 0.0f;
	this.cost = 0.0f;
	this.note = "";
	this.recordType = RecordTypeFillup;
	this.reserved = 0;
	this.dirty = false;

	// The fields are odometer, date, amount, cost and note. For example
	// "12345;05.03.21;40.5;60.2;a;b" gives the note "a;b".
	String[] fields = new String[5];
	for (int i = 0; i<5; i++)
	{
	    fields[i] = "";
	}
	int fieldCnt = 0;
	// Each of the first four ';' moves to the next of the five fields; later ones stay in the note.
	// Trailing fields that are missing keep their defaults.
	for (int i = 0; i<data.length(); i++)
	{
	    char nextChar = data.charAt(i);
	    if (';' == nextChar && fieldCnt < 4)
	    {
		fieldCnt++;
	    }
	    else
	    {
		fields[fieldCnt] += nextChar;
	    }
	}

	if (fields[0].length() > 0)
	{
	    this.odometer = Integer.valueOf(fields[0]).intValue();
	}
	if (fields[1].length() > 0)
	{
	    this.date = parseDate(fields[1]);
	}
	if (fields[2].length() > 0)
	{
	    this.fuelAmount = Float.valueOf(fields[2]).floatValue();
	}
	if (fields[3].length() > 0)
	{
	    this.cost = Float.valueOf(fields[3]).floatValue();
	}
	if (fields[4].length() > 0)
	{
	    this.note = fields[4];
	}

	// Only entries with a positive odometer and fuel amount are marked dirty, so save skips rows
	// lacking them.
	if (odometer > 0 && fuelAmount > 0.0)
	{
	    this.dirty = true;
	}
    }

    /**
     * Pads to at least two digits: 7 gives "07" and 12 gives "12".
     */
    private static String twoDigits(int value)
    {
	if (value < 10)
	{
	    return "0" + value;
	}
	else
	{
	    return "" + value;
	}
    }

    // Returns String with data encoded in csv format (semicolon separated).
    public String toCsvLine()
    {
	StringBuffer retString = new StringBuffer();
	retString.append(Integer.toString(this.odometer)).append(";");
	Calendar cal = Calendar.getInstance();
	cal.setTime(new Date(this.date));

	// Writes the date as dd.MM.yy with the year counted from 2000, the layout parseDate reads
	// back. For example, 5 March 2021 gives "05.03.21".
	String s = twoDigits(cal.get(Calendar.DAY_OF_MONTH)) + "." + 
	    twoDigits(cal.get(Calendar.MONTH) + 1) + "." +
	    twoDigits(cal.get(Calendar.YEAR) - 2000);

	retString.append(s);
	retString.append(";");
	retString.append(Float.toString(this.fuelAmount)).append(";");
	retString.append(Float.toString(this.cost)).append(";");
	retString.append(this.note);

	return retString.toString();
    }

    public boolean save(int recno, RecordStore rms)
    {
	// An entry with no changes reports success without touching the store.
	if (!this.dirty) return true;

	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(bos);

	try
	{
	    // This write order is the record layout, and load reads the first five values in the same
	    // order.
	    dos.writeInt(this.odometer);
	    dos.writeLong(this.date);
	    dos.writeFloat(this.fuelAmount);
	    dos.writeFloat(this.cost);
	    dos.writeUTF(this.note);
	    dos.writeInt(this.recordType);
	    dos.writeInt(this.reserved);
	}
	catch (IOException e)
	{
	    return false;
	}

	try
	{
	    // Overwrites the existing record. If recno does not exist, addRecord appends a new record,
	    // whose id the store chooses and this method does not return.
	    rms.setRecord(recno, bos.toByteArray(), 0, bos.toByteArray().length);
	}
	catch (InvalidRecordIDException e)
	{
	    try
	    {
		rms.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
	    }
	    catch (RecordStoreException f)
	    {
		return false;
	    }
	}
	catch (RecordStoreException e)
	{
	    // other record store errors leave the entry unsaved
	    return false;
	}
	this.dirty = false;
	return true;
    }

    public boolean load(int recno, RecordStore rms)
    {
	byte[] b;
	try
	{
	    b = rms.getRecord(recno);
	}
	catch (RecordStoreException e)
	{
	    return false;
	}
	ByteArrayInputStream bis = new ByteArrayInputStream(b);
	DataInputStream dis = new DataInputStream(bis);

	try
	{
	    this.odometer = dis.readInt();
	    this.date = dis.readLong();
	    this.fuelAmount = dis.readFloat();
	    this.cost = dis.readFloat();
	    this.note = dis.readUTF();
	}
	catch (IOException e)
	{
	    return false;
	}
	// A zero date marks the record as unusable, so the load fails and the entry keeps dirty
	// unchanged.
	if (this.date == 0)
	{
	    return false;
	}
	this.dirty = false;
	return true;
    }

    /**
     * Accepts only eight-character input and takes the digits at fixed positions without checking
     * the separators. For example, "05.03.21" gives day 5, month index 2 and year 2021, while any
     * other length returns 0.
     */
    private static long parseDate(String input)
    {
	long retVal = 0;
	String day, month, year;
	// simple parse for format dd.MM.yy
	if (input.length() != 8)
	{
	    return retVal;
	}
	day = input.substring(0, 2);
	month = input.substring(3, 5);
	year = input.substring(6, 8);

	Calendar cal = Calendar.getInstance();
	// The time of day is zeroed so the same date always gives the same millisecond value.
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);
	cal.set(Calendar.MILLISECOND, 0);
	cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(day).intValue());
	cal.set(Calendar.MONTH, Integer.valueOf(month).intValue()-1);	
	cal.set(Calendar.YEAR, Integer.valueOf(year).intValue() + 2000);
	retVal = cal.getTime().getTime();

	return retVal;
    }
}
