/*
 * A Swing text field that filters typing according to a type code: plain text, signed or positive
 * integer, float, phone, hex, an IPv4 address, an IPv4 mask, or an IPv4 address with a /prefix.
 * setType installs a PlainDocument subclass whose insertString accepts or rejects each insertion.
 * JTextFieldLimit handles length plus per-type checks, and JTextFieldRange handles integer bounds.
 * When focus is lost, the three address types are checked in full, and text that fails is replaced
 * by the last value given to setText. Every rejection goes through onError, which beeps and
 * notifies the optional listener.
 */
package com.jalvetec.ui.text;

import java.awt.Toolkit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class wsTextField extends JTextField
{
    /**
     * Type codes kept in type and passed to the documents to choose which validator runs.
     */
    public static final int TEXT = 1;
    public static final int NUMERIC = 2;
    public static final int IP = 3;
    public static final int MASK_IP = 4;
    public static final int PHONE = 5;
    public static final int POSITIVE_NUMERIC = 6;
    public static final int IP_WITH_MASK = 7;
    public static final int FLOAT = 8;
    public static final int HEX_TEXT = 9;

    /**
     * Text last passed to setText; SymFocus restores it when a full address check fails on focus
     * loss.
     */
    private String setValue ;
    private int type;
    private WsTextFieldListener tfListener;

    public int getType() {
        return type;
    }

    /**
     * Replaces the field's document, so any existing text is dropped; a maxSize of -1 turns off
     * all filtering in JTextFieldLimit.
     */
    public void setType(int type,int maxSize)
    {
        this.type =type;
        setDocument(new JTextFieldLimit(maxSize,type));
    }

    public void setType(int type,long minRange,long maxRange)
    {
        this.type =type;
        // Only numeric types get a range document; for any other type the code changes but the
        // current document stays, so the constructor taking a range leaves the default unfiltered
        // document.
        if(type == NUMERIC || type == POSITIVE_NUMERIC)
            setDocument(new JTextFieldRange(type,minRange,maxRange));
         
    }

    private SymFocus aSymFocus = new SymFocus();

    /**
     * Parses dotted text into four octets, where -1 means no digit yet and 0xffff marks an error,
     * which is at least 255 so every verifier rejects it. For example "192.168.1" gives
     * [192,168,1,-1].
     */
    protected int[] ipToInt(String sIP)
    {
        int c = 0,d = 0;
        int[] ip = new int[4];
        char[] cIP;
        int iPlace = 0;
        for (c = 0; c < 4; c++)
        {
            ip[c] = -1;
        }
        try
        {
            d = 0;
            c = 0;
            iPlace = 0;

            cIP = sIP.toCharArray();
            for (c = 0; c < cIP.length; c++)
            {
                // Digits accumulate into the octet at index d; values above 255 are kept as they
                // are, for example "300" gives 300, and are rejected later by the verifiers.
                if (cIP[c] != '.')
                {
                    if ( (cIP[c] < '0') || (cIP[c] > '9') )
                    {
                        onError();//Beep the system
                        ip[d] = 0xffff;
                        return ip;
                    }
                    else
                    {
                        if (ip[d] == -1)
                        {
                            ip[d] = 0;
                        }
                        ip[d] *= 10;
                        ip[d] += cIP[c] - '0';
                    }

                    // Rejects a digit that follows a leading zero in the same octet, so "01" fails
                    // while a lone "0" is kept.
                    if ((c > iPlace && cIP[iPlace] == '0') )
                    {
                      ip[d] = 0xffff;
                      return ip;
                    }
                }
                else
                {
                    // A dot moves to the next octet; a fourth dot, a dot at the start, or two dots
                    // in a row all mark index 0 as an error.
                    d++;
                    iPlace = c+1;
                    if (d > 3)
                    {
                      ip[0]=0xffff;
                      return ip;
                    }

                    // verify four byte separation dots
                    if( c == 0 )
                    {
                      ip[0]=0xffff;
                      return ip;
                    }

                    if( c > 0 && d>0 && sIP.substring(c-1,c).equals(".") )
                    {
                      ip[0]=0xffff;
                      return ip;
                    }
                }
            }
            return ip;
        }
        catch (Exception e)
        {
            // Any exception, such as a null input, is reported as an error at index 0.
            ip[0] = 0xffff;
            return ip;
        }
    }

    private int[] ipWithMaskToInt(String sIP)
    {
        int c = 0,d = 0;
        int[] ip = new int[5];
        char[] cIP;
        int iPlace = 0;
        for (c = 0; c < 5; c++)
        {
            ip[c] = -1;
        }
        try
        {
            d = 0;
            c = 0;
            iPlace = 0;

            cIP = sIP.toCharArray();
            for (c = 0; c < cIP.length; c++)
            {
                if (cIP[c] == '.')
                {
                   d++;
                   iPlace = c+1;
                   // After the '/', d is 4, so any further dot pushes it past 3 and fails.
                   if (d > 3 && cIP[c]=='.')
                   {
                     ip[0]=0xffff;
                     return ip;
                   }

                   // verify four byte separation dots
                   if( c == 0 )
                   {
                     ip[0]=0xffff;
                     return ip;
                   }

                   if( c > 0 && d>0 && sIP.substring(c-1,c).equals(".") )
                   {
                     ip[0]=0xffff;
                     return ip;
                   }
                }
                else if(cIP[c] == '/' && d==3)
                {
                    d++;
                    iPlace = c+1;
                    if (d > 4)
                    {
                      ip[0]=0xffff;
                      return ip;
                    }

                    // verify the mask separator position
                    if( c == 0 )
                    {
                      ip[0]=0xffff;
                      return ip;
                    }

                    // Rejects a '/' placed directly after a dot, as in "1.2.3./8".
                    if( c > 0 && d ==4 && (sIP.substring(c-1,c).equals("/") ||  sIP.substring(c-1,c).equals(".")) )
                    {
                      ip[0]=0xffff;
                      return ip;
                    }
                }
                else
                {
                    if ( (cIP[c] < '0') || (cIP[c] > '9') )
                    {
                        onError();//Beep the system
                        ip[d] = 0xffff;
                        return ip;
                    }
                    else
                    {
                        if (ip[d] == -1)
                        {
                            ip[d] = 0;
                        }
                        ip[d] *= 10;
                        ip[d] += cIP[c] - '0';
                    }

                    if ((c > iPlace && cIP[iPlace] == '0') )
                    {
                      ip[d] = 0xffff;
                      return ip;
                    }
                }
            }
            return ip;
        }
        catch (Exception e)
        {
            ip[0] = 0xffff;
            return ip;
        }
    }

    protected boolean verifyIP(String sIP)
    {
        int[] ip = ipToInt(sIP.trim());

        for (int c = 0; c < 4; c++)
        {
            if ((c== 0 || c==3) && ip[c] == 0)
            {
                return false;
            }
            if (ip[c] < -1 || ip[c] >= 255)
            {
                return false;
            }
        }
        return true;
    }

    private boolean verifyIPWithMask(String sIP)
    {
        int[] ip = ipWithMaskToInt(sIP);

        for (int c = 0; c < 5; c++)
        {
            if ((c== 0 || c==3) && ip[c] == 0)
            {
                return false;
            }
            if (ip[c] < -1 || ip[c] >= 255)
            {
                return false;
            }
        }
        return true;
    }

    private boolean verifyMaskIP(String sIP)
    {
        int c;
        int[] ip = ipToInt(sIP.trim());
        for (c = 0; c < 4; c++)
        {
            if (ip[c] < -1 || ip[c] > 255)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * When true, an empty field passes the full focus-loss checks; otherwise an empty string
     * parses to all -1 and fails.
     */
    private boolean verifyEmptyAddress=false;
    /**
     * Full check: all four octets must be present, the first and last within 1..254, and the
     * middle ones within 0..254.
     */
    public boolean verify_entireIP(String sIP)
    {
        int c;
        if (verifyEmptyAddress && sIP.isEmpty())
        {
            return true;
        }
        int[] ip = ipToInt(sIP.trim());
        {
            for (c = 0; c < 4; c++)
            {

                if ((c== 0 || c==3) && ip[c] == 0)
                {
                    return false;
                }
                if (ip[c] < 0 || ip[c] >= 255)
                {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Full mask check: all four octets present and each within 0..255.
     */
    public boolean verify_entireMaskIP(String sIP)
    {
        int c;
        if (verifyEmptyAddress && sIP.isEmpty())
        {
            return true;
        }
        int[] ip = ipToInt(sIP.trim());
        {
            for (c = 0; c < 4; c++)
            {

                if (ip[c] < 0 || ip[c] > 255)
                {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean verify_entireIPWithMask(String sIP)
    {
        int c;
        if (verifyEmptyAddress && sIP.isEmpty())
        {
            return true;
        }
        int[] ip = ipWithMaskToInt(sIP.trim());
        {
            for (c = 0; c < 4; c++)
            {
                if (ip[c] < 0 || ip[c]  > 255)
                {
                    return false;
                }
            }
            // Verify mask value
            if(ip[4]< 0 || ip[4]  > 32)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Expects a non-empty string, since the first character is read unconditionally. For NUMERIC a
     * leading '-' is skipped, so "-" alone and "-5" pass; POSITIVE_NUMERIC accepts only digits.
     */
    private boolean verifyNumeric(String sNum,int type)
    {
        int c ;
        char[] cNum ;

        cNum = sNum.toCharArray();
        if(type == NUMERIC && cNum[0]=='-')
          c = 1;
        else
            c = 0;
        for (; c < cNum.length; c++)
        {
            if ((cNum[c] < '0') || (cNum[c] > '9'))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Allows at most one '.' anywhere plus an optional leading '-', so "-.5" and "." pass and
     * "1.2.3" fails.
     */
    private boolean verifyFloat(String sNum,int type)
    {
        int c ;
        char[] cNum ;

        cNum = sNum.toCharArray();
        int dotCount=0;
        if(type == FLOAT && cNum[0]=='-')
          c = 1;
        else
            c = 0;
        for (; c < cNum.length; c++)
        {
            if(cNum[c]== '.')
            {
                if(dotCount==0)
                    dotCount++;
                else
                    return false;
            }
            else if ((cNum[c] < '0') || (cNum[c] > '9'))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only digits and commas, and checks just the inserted string, not the text it joins.
     */
    private boolean verifyPhone(String sNum)
    {
        char[] cNum;

        cNum = sNum.toCharArray();
        for (int c = 0; c < cNum.length; c++)
        {
            if (((cNum[c] < '0') || (cNum[c] > '9')) && cNum[c]!=',')
            {
                return false;
            }
        }
        return true;
    }

    public boolean isVerifyEmptyAddress()
    {
        return verifyEmptyAddress;
    }

    public void setVerifyEmptyAddress(boolean verifyEmptyField)
    {
        this.verifyEmptyAddress = verifyEmptyField;
    }

    /**
     * Gates the whole SymFocus check; when false, an invalid address is left in the field after
     * focus loss.
     */
    private boolean verifyAddressOnFocusLost=true;
    public boolean getVerifyAddressOnFocusLost()
    {
        return verifyAddressOnFocusLost;
    }

    public void setVerifyAddressOnFocusLost(boolean verifyOnFocusLost)
    {
        this.verifyAddressOnFocusLost = verifyOnFocusLost;
    }

    public class JTextFieldLimit extends PlainDocument
    {
        private int limit,type;

        JTextFieldLimit(int limit,int type)
        {
            super();
            this.limit = limit;
            this.type = type;
        }

        /**
         * Runs for every insertion, including text set through setText; rejected input is dropped
         * and reported through onError.
         */
        public void insertString(int offset, String str, AttributeSet attr)
                throws BadLocationException
        {
            if (str == null)
            {
                return;
            }

            if(limit==-1)
            {
                super.insertString(offset, str, attr);
                return;
            }

            if(type == TEXT)
            {
                if ( (getLength() + str.length()) <= limit)
                {
                    super.insertString(offset, str, attr);
                }
                else
                {
                    onError();
                }
            }
            else if(type == NUMERIC || type == POSITIVE_NUMERIC)
            {
                // A single typed character is validated together with the current text
                if ( (getLength() + str.length()) <= limit)
                {
                  String newStr = str;
                  // A single typed character is validated inside the full resulting text. For
                  // example, '-' typed at offset 1 of "12" gives "1-2", which is refused, while at
                  // offset 0 it gives "-12". Longer inserts such as pastes are checked on their
                  // own.
                  if (newStr.length() == 1)
                        newStr = new StringBuilder(getText(0, getLength())).insert(offset, str).toString();

                  if (verifyNumeric(newStr,type))
                    super.insertString(offset, str, attr);
                  else
                    onError();
                }
                else
                {
                    onError();
                }
            }
            else if(type == FLOAT)
            {
                if ( (getLength() + str.length()) <= limit)
                {
                  String newStr = str;
                  if (newStr.length() == 1)
                        newStr = new StringBuilder(getText(0, getLength())).insert(offset, str).toString();

                  if (verifyFloat(newStr,type))
                    super.insertString(offset, str, attr);
                  else
                    onError();
                }
                else
                {
                    onError();
                }
            }
            else if(type == IP)
            {
                // This exact string bypasses validation, since the zero rule in verifyIP would
                // otherwise refuse it.
                if(str.equals("0.0.0.0"))
                {
                    super.insertString(offset, str, attr);
                    return;
                }

                // The address types ignore limit and validate the current text with str appended
                // at the end, whatever the offset; this document is the outer field's document, so
                // getText reads the same content.
                String newStr = wsTextField.this.getText() + str;
                if (verifyIP(newStr))
                    super.insertString(offset, str, attr);
                else
                    onError();
            }
            else if(type == MASK_IP)
            {
                String newStr = wsTextField.this.getText() + str;
                if (verifyMaskIP(newStr))
                    super.insertString(offset, str, attr);
                else
                    onError();
            }
            else if(type==PHONE)
            {
                if ( (getLength() + str.length()) <= limit)
                {
                  String newStr = str;

                  if (verifyPhone(newStr))
                    super.insertString(offset, str, attr);
                  else
                    onError();
                }
                else
                {
                    onError();
                }
            }
            else if(type == IP_WITH_MASK)
            {
                if(str.equals("0.0.0.0/0"))
                {
                    super.insertString(offset, str, attr);
                    return;
                }

                String newStr = wsTextField.this.getText() + str;
                if (verifyIPWithMask(newStr))
                    super.insertString(offset, str, attr);
                else
                    onError();
            }
            else if(type == HEX_TEXT)
            {
                // The pattern also enforces the length limit through {0,limit}, and letters match
                // in either case; it is compiled again on each insertion.
                Pattern p = Pattern.compile("[0-9A-F]{0," + limit + "}",Pattern.CASE_INSENSITIVE);
                // The candidate text inserts str at its real offset, unlike the address types.
                StringBuilder sbText = new StringBuilder(wsTextField.this.getText());
                sbText.insert(offset, str);
                Matcher m = p.matcher(sbText.toString());
                if (m.matches())
                    super.insertString(offset, str, attr);
                else
                    onError();
            }
        }
    }

    /**
     * Installs the filtering document and registers the focus check.
     */
    public wsTextField(int maxSize,int type)
    {
        super();
        setType(type, maxSize);
        super.addFocusListener(aSymFocus);
    }
    
    public wsTextField(int maxSize,int type, boolean verifyEmpty)
    {
        this(maxSize, type);
        // Set after construction so the empty-field rule applies to later focus checks.
        this.verifyEmptyAddress = verifyEmpty;
    }

    public wsTextField(long minRange,long maxRange,int type)
    {
        super();
        setType(type, minRange,maxRange);
        super.addFocusListener(aSymFocus);
    }

    /**
     * Records the value so SymFocus can restore it, then passes it through the document filter
     * like typed text.
     */
    public void setText(String t)
    {
        setValue=t;
        super.setText(t);
    }

    /**
     * Bounds-checked integer document used when a range is given; there is no length limit.
     */
    private class JTextFieldRange extends PlainDocument
    {
        int type = NUMERIC;
        long minRange=Long.MIN_VALUE,maxRange=Long.MAX_VALUE;

        JTextFieldRange(int type,long minRange,long maxRange)
        {

            this.type = type;
            this.minRange = minRange;
            this.maxRange = maxRange;
        }

        public void insertString(int offset, String str, AttributeSet attr)
                throws BadLocationException
        {
            if (str == null)
            {
                return;
            }

            if(type == NUMERIC || type == POSITIVE_NUMERIC)
            {
                if(verifyNumeric(str,type))
                {
                    // A lone '-' is inserted only into an empty field at offset 0; at any later
                    // offset it is refused.
                    if(str.equals("-") && (offset>0 || getLength()==0))
                    {
                        if(offset>0)
                        {
                            onError();
                            return;
                        }
                    }
                    else
                    {
                        String curNum = getText(0, getLength());

                        // Refuses digits placed after a leading zero and any insertion in front of
                        // a leading '-'.
                        if(curNum.startsWith("0") && offset>0 || curNum.startsWith("-") && offset==0)
                        {
                            onError();
                            return;
                        }
                        
                        // Parses the text as it would be after the insertion; for example '5'
                        // typed after "-" gives -5.
                        long dum = Long.parseLong(new StringBuilder(curNum).insert(offset, str).toString());
                        // digits still to come move a value away from zero, so only the bound on its side is checked
                        if((dum >=minRange || dum > 0) && (dum<=maxRange || dum < 0))
                        {
                            super.insertString(offset, str, attr);
                            return;
                        }
                        else
                        {
                           onError();
                           return;
                        }
                    }

                    // Reached only for the accepted lone '-' in an empty field.
                    super.insertString(offset, str, attr);
                }
                else
                {
                    onError();
                }
            }
        }
    }

    /**
     * Runs the full address check only when the field is enabled, editable and the flag is set;
     * the numeric, text, hex and phone types are not checked here.
     */
    class SymFocus extends java.awt.event.FocusAdapter
    {
        public void focusLost(java.awt.event.FocusEvent event)
        {
            if(isEnabled() && isEditable() && verifyAddressOnFocusLost)
            {
                if(type == IP)
                {
                    if(!verify_entireIP(getText()))
                    {
                        onError();
                        // Restores the last programmatic value, which passes through the same
                        // document filter again.
                        setText(setValue);
                    }
                }
                else if(type == MASK_IP)
                {
                    if(!verify_entireMaskIP(getText()))
                    {
                        onError();
                        setText(setValue);
                    }
                }
                else if(type == IP_WITH_MASK)
                {
                    if(!verify_entireIPWithMask(getText()))
                    {
                        onError();
                        setText(setValue);
                    }
                }
            }
        } // end focusLost
    }

    /**
     * Beeps first, then notifies the listener if one is set, so callers get both signals for each
     * rejection.
     */
    private void onError()
    {
        Toolkit.getDefaultToolkit().beep();
        if(tfListener != null)
        {
            tfListener.onError();
        }
    }

    public void setWsTextFieldListener(WsTextFieldListener tfListener)
    {
        this.tfListener = tfListener;
    }

    // Usefull when the type is numeric and assigning to an integer variable
    public int getNumricValue()
    {
        return Integer.parseInt(getText());
    }

    /**
     * Demo frame with an address-and-prefix field; its length of 15 has no effect, because that
     * type ignores limit.
     */
    public static void main(String arg[])
    {
        javax.swing.JFrame f = new javax.swing.JFrame(); 
        wsTextField tf = new wsTextField(15,wsTextField.IP_WITH_MASK,false);
        tf.setPreferredSize(new java.awt.Dimension(200, 20));
        f.add(tf);
        f.pack();
        f.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        f.setVisible(true);
    }
}
