/*
 * Builds a local time stamp as hour:minute day-month-year and zero-pads each of the first four
 * parts to two digits; for example, hour 9 and minute 5 give 09:05.
 */
import java.util.Calendar;

public class time {
    
    public String timestamp(){
        
        String s="";
        long localMinute = 0;
        long localHour = 0;
        long dayOfMonth= 0;
        long month= 0;
    
        localHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        localMinute= Calendar.getInstance().get(Calendar.MINUTE);
        dayOfMonth= Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added to give the usual month number.
        month= Calendar.getInstance().get(Calendar.MONTH)+1;

        
         if (localHour<10) 
            s = "0"+localHour;
        else 
            s=""+localHour;
        
        if (localMinute<10) 
            s = s+":0"+localMinute;
         else
            s=s+":"+localMinute;
        
        if (dayOfMonth<10)
            s=s+" 0"+dayOfMonth;
        else
            s=s+" "+dayOfMonth;
        
        if (month<10)
            s=s+"-0"+month;
        else
            s=s+"-"+month;
        
        // The year is added without padding and is read from its own Calendar instance, like every
        // other field here.
        s=s+"-"+Calendar.getInstance().get(Calendar.YEAR);
        return s;
    }
    
}
