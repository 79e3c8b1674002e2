/*
 * Builds sequence numbers for several SMS gateway protocols from the current time, the configured
 * "sn_prefix" value and one of two shared counters. Only nextSequence and nextMsg advance the
 * counters, and both are synchronized, so concurrent callers get distinct values until a counter
 * wraps. Each generator lays out its fields its own way: fixed-width strings padded by fillZero
 * and parsed by BigInteger, 4-byte slots filled through ByteUtil, or plain decimal concatenation.
 */
package cn.com.talrolor.sms.protocol.util;

import cn.com.talrolor.sms.util.SystemMessage;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class SequenceGenerator{
    
    /**
     * Counter behind nextSequence, shared by the CMPP, SGIP and FCMP generators.
     */
    private static int seqId = 1;
    /**
     * Counter behind nextMsg, shared by the SMGP and SMPP generators.
     */
    private static int msgId = 100000;
    /**
     * FastDateFormat is thread-safe, so the unsynchronized SMGP generator can share this instance.
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("MMddHHmm");
    
    /**
     * Returns 1 up to Integer.MAX_VALUE - 1: on reaching MAX_VALUE the counter is reset to 1
     * before it is returned, so it never overflows to negative values.
     */
    public synchronized static int nextSequence(){
        if(seqId == Integer.MAX_VALUE){
            seqId = 1;
        }
        return seqId++;
    }
    /**
     * Returns 100000 through 999999 and then restarts at 100000, so every value has exactly six
     * digits.
     */
    public synchronized static int nextMsg(){
        if(msgId > 999999){
            msgId = 100000;
        }
        return msgId++;
    }
    
    // SMGP生成序列
    public static byte[] generatSMGPSequence(){
        String sn_prefix = SystemMessage.getString("sn_prefix");
        Calendar c = Calendar.getInstance();
        String date = fdt.format(c.getTime());
        // Cut or left-padded to six characters: a prefix "23" gives "100023", a prefix "5" gives
        // "010005".
        String preficx = fillZero("1000"+sn_prefix,6);
        int autoInc = nextMsg();
        String autoIncStr = fillZero(String.valueOf(autoInc),6);
        // Twenty decimal digits read as hexadecimal; toByteArray gives the minimal
        // two's-complement form, so the array length depends on the leading digits.
        String hexString = preficx+date+autoIncStr;
        return new BigInteger(hexString, 16).toByteArray();
    }
    
    /**
     * CMPP生成时间戳
     * @return
     */
    public static byte[] generatCMPPSequence(){
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sed = c.get(Calendar.SECOND);
        
        // The widths 4+5+5+6+6+22+16 add up to 64 bits; fillZero keeps only the rightmost bits of
        // a longer string.
        String month_binStr = fillZero(Integer.toBinaryString(month), 4);
        String day_binStr = fillZero(Integer.toBinaryString(day), 5);
        String hour_binStr = fillZero(Integer.toBinaryString(hour), 5);
        String min_binStr = fillZero(Integer.toBinaryString(min), 6);
        String sed_binStr = fillZero(Integer.toBinaryString(sed), 6);
        short sn_prefix = Short.valueOf(SystemMessage.getString("sn_prefix"));
        String sn_binStr = fillZero(Integer.toBinaryString(sn_prefix), 22);
        int autoInc = nextSequence();
        // Only the low 16 bits of the counter survive, so 65537 yields the same bits as 1.
        String autoInc_binStr = fillZero(Integer.toBinaryString(autoInc), 16);
        
        StringBuffer sb = new StringBuffer();
        sb.append(month_binStr).append(day_binStr).append(hour_binStr).append(min_binStr).append(sed_binStr).append(sn_binStr).append(autoInc_binStr);
        
        // Months 8 to 12 set the top bit, so the value can exceed Long.MAX_VALUE; longValue keeps
        // the exact low 64-bit pattern.
        BigInteger bi = new BigInteger(sb.toString(), 2);
        return ByteUtil.long2byte(bi.longValue());
    }
    
    /**
     * Joins HHmm with the six-digit nextMsg value as one decimal number, e.g. 14:30 and 123456
     * give 1430123456, and returns it in lowercase hex.
     */
    public static String generatSMPPSequence(){
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        String hour_str = fillZero(String.valueOf(hour), 2);
        String min_str = fillZero(String.valueOf(min), 2);
        int autoInc = nextMsg();
        StringBuffer sb = new StringBuffer();
        sb.append(hour_str).append(min_str).append(autoInc);
        long value = Long.valueOf(sb.toString());
        System.out.println(value);
        return Long.toHexString(value);
    }
    
    /**
     * SGIP生成时间戳
     * @return
     */
    public static byte[] generatSGIPSequence(){
        byte[] sn_byte = new byte[12];
        // Only the code of the first character of sn_prefix is used, e.g. '1' contributes 49.
        short sn_prefix = (short) SystemMessage.getString("sn_prefix").charAt(0);
        int second = (int) (System.currentTimeMillis() / 1000);
        int autoInc = nextSequence();
        // Prefix, epoch seconds and counter fill three consecutive 4-byte slots.
        System.arraycopy(ByteUtil.int2byte(sn_prefix), 0, sn_byte, 0, 4);
        System.arraycopy(ByteUtil.int2byte(second), 0, sn_byte, 4, 4);
        System.arraycopy(ByteUtil.int2byte(autoInc), 0, sn_byte, 8, 4);
        return sn_byte;
    }
    
    // SimpleDateFormat is not thread-safe: only the synchronized method below uses these.
    private static SimpleDateFormat FMT_TARGET = new SimpleDateFormat("MMddHHmmss");
    
    private static SimpleDateFormat FMT_SOURCE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Like the no-argument version, but the middle slot holds the given time as the decimal number
     * MMddHHmmss; the largest, 1231235959, still fits in an int.
     */
    public synchronized static byte[] generatSGIPSequence(String time) {
        byte[] sn_byte = new byte[12];
        short sn_prefix = (short) SystemMessage.getString("sn_prefix")
                .charAt(0);
        int second = 0;
        try {
            second = Integer.parseInt(FMT_TARGET.format(FMT_SOURCE.parse(time)));
        } catch(Exception e) {
            e.printStackTrace();
            System.out.println("根据time生成generatSGIPSequence异常， time="+time);
            // An unparseable time falls back to the current time in the same form.
            second = Integer.parseInt(FMT_TARGET.format(new Date()));
        }
        int autoInc = nextSequence();
        System.arraycopy(ByteUtil.int2byte(sn_prefix), 0, sn_byte, 0, 4);
        System.arraycopy(ByteUtil.int2byte(second), 0, sn_byte, 4, 4);
        System.arraycopy(ByteUtil.int2byte(autoInc), 0, sn_byte, 8, 4);
        return sn_byte;
    }
    
    /**
     * The parts are concatenated in decimal without separators, so they are not fixed-width.
     */
    public static String generatFCMPSequence(){
        short sn_prefix = (short) SystemMessage.getString("sn_prefix").charAt(0);
        int second = (int) (System.currentTimeMillis() / 1000);
        int autoInc = nextSequence();
        StringBuffer sb = new StringBuffer();
        sb.append(sn_prefix).append(second).append(autoInc);
        return sb.toString();
    }
    
    /**
     * ("101", 6) gives "000101", ("1234567", 6) gives "234567"; null is returned unchanged.
     */
    private static String fillZero(String value,int len){
        if(value != null){
            if(value.length() > len){
                value = value.substring(value.length()-len);
            }else if(value.length() < len){
                while(value.length() < len){
                    value = "0"+value;
                }
            }
        }
        return value;
    }
    
    public static void main(String[] args) {
        //CMPP测试
        String hexString = "010061011617000123FF";
        new BigInteger(hexString, 16).toByteArray();
        
        //CMPP生成序列测试
        byte[] byteArray1 = SequenceGenerator.generatCMPPSequence();
        System.out.println(ByteUtil.byteArrayToHexString(byteArray1));
    }

}
