/*
 * Swing window for composing and sending SNMPv2c traps with SNMP4J. The user fills in destination,
 * port and trap OID, plus up to ten rows of OID/type/value bindings in the table, typed by hand or
 * loaded from a comma-separated file. Send builds one PDU from the form and table on the event
 * thread. Burst asks for a count and a wait, then repeats the same send on a background thread.
 * Every send goes through the one Snmp instance bound at startup by initSnmp, and results appear
 * in the message label.
 */
package com.jalvetec.util;

import com.jalvetec.ui.WsDialog;
import com.jalvetec.ui.text.wsTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class WsTrapGenerator extends JFrame
                                  
{
  /**
   * Standard OIDs for sysUpTime.0 and snmpTrapOID.0, which a v2c trap carries as its first two
   * bindings.
   */
  public static final String sysUpTime = "1.3.6.1.2.1.1.3.0";
  public static final String snmpTrapOID = "1.3.6.1.6.3.1.1.4.1.0";
  
  JTextField destAddress= new JTextField();
  wsTextField destPort =new wsTextField(0L, 65535L, 2);
  JTextField trapOID = new JTextField();
  JTextField trapCount=new wsTextField(10, 2);
  JTextField sleep=new wsTextField(10, 2);
  /**
   * Ten empty rows; this row count also caps how many lines load accepts.
   */
  JTable varBinds = new JTable(new DefaultTableModel(new String[] {"OID", "Type", "Value"}, 10));
  /**
   * Created once in the constructor and shared by every send, including burst threads.
   */
  Snmp snmp;
  JButton okButton = new JButton("OK");
  /**
   * Holds the current Burst dialog so its OK and Cancel listeners can dispose it.
   */
  JDialog d;
  JLabel message;
  JFileChooser fileChooser = new JFileChooser();
  
  /**
   * Builds the form in a GridBagLayout, one row per gridy, with the label in column 0 and the
   * field in column 1; the Load button, table and message label span both columns. ipAddress is
   * the local address the SNMP transport binds to. setTable and initSnmp run last, after all
   * components exist.
   */
  public WsTrapGenerator(String ipAddress)
  {
	  JPanel topPane=new JPanel(new GridBagLayout());
	  getContentPane().add(topPane, BorderLayout.CENTER);
	  JPanel bottomPane=new JPanel();
	  getContentPane().add(bottomPane, BorderLayout.SOUTH);
	  GridBagConstraints gbc=new GridBagConstraints();
	  
	  gbc.fill = GridBagConstraints.HORIZONTAL;
	  gbc.anchor= GridBagConstraints.NORTHWEST;
	  gbc.insets=new Insets(5,5,0,0);
	  topPane.add(new JLabel("Destination"), gbc);
	  gbc.gridx=1;
	  destAddress.setText("localhost");
	  topPane.add(destAddress, gbc);
	  
	  gbc.gridy=1;
	  gbc.gridx=0;
	  topPane.add(new JLabel("Port"), gbc);
	  gbc.gridx=1;
	  destPort.setText("162");
	  topPane.add(destPort, gbc);
	  
	  gbc.gridy=2;
	  gbc.gridx=0;
	  topPane.add(new JLabel("Trap OID"), gbc);
	  gbc.gridx=1;
	  topPane.add(trapOID, gbc);
	  
	  gbc.gridy=3;
	  gbc.gridx=0;
	  gbc.gridwidth=2;
	  JButton load=new JButton("Load...");
	  load.addActionListener(new ActionListener()
	  { 
	  	public void actionPerformed(ActionEvent e) {
	  		// load runs through invokeLater rather than inside the listener; I/O errors and
	  		// unknown type names (IllegalArgumentException from valueOf) are shown in the message
	  		// label.
	  		SwingUtilities.invokeLater(new Runnable()
	  		{ 
	  			public void run()
				{
					try {
						load();
					} catch (IOException | IllegalArgumentException e1) {
						message.setText(e1.getMessage());
					}					
				}
	  		});	  	
	    }
	  });
	  // NONE keeps the Load button at its natural width; fill is restored for the rows after it.
	  gbc.fill = GridBagConstraints.NONE;
	  topPane.add(load, gbc);
	  gbc.fill = GridBagConstraints.HORIZONTAL;
	  
	  gbc.gridy=4;
	  topPane.add(new JScrollPane(varBinds), gbc);
	  
	  gbc.gridy=5;
	  message = new JLabel();
	  message.setForeground(Color.blue);
	  message.setPreferredSize(new Dimension(200,22));
	  topPane.add(message, gbc);
	  
	  JButton sendButton = new JButton("Send");
	  sendButton.addActionListener(new ActionListener() { 
	      public void actionPerformed(ActionEvent e) {
	        sendTrap(false);
	      }
	  });

	  JButton burstButton = new JButton("Burst");
	  burstButton.addActionListener(new ActionListener()
	  { 
	  	public void actionPerformed(ActionEvent e) 
	  	{
    			burst();
	  	}
	  });
	  JButton closeButton = new JButton("Close");
	  closeButton.addActionListener(new ActionListener()
	  { 
	      public void actionPerformed(ActionEvent e)
	      {
	        WsTrapGenerator.this.dispose();
	      }
	  });


	  bottomPane.add(sendButton);
	  bottomPane.add(burstButton);
	  bottomPane.add(closeButton);
	
	setTable();
	initSnmp(ipAddress);
  }

  /**
   * Opens a non-modal dialog asking for Count and Wait. The count and wait fields are reused
   * across dialogs, so they keep the last values entered.
   */
  private void burst()
  {
  	d = new JDialog(this, "Burst");
	d.getContentPane().setLayout(new BorderLayout());
	JPanel contentPane = (JPanel)d.getContentPane();
	contentPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
  	
	  JPanel topPane=new JPanel(new GridBagLayout());
	  d.getContentPane().add(topPane, BorderLayout.CENTER);
	  JPanel bottomPane=new JPanel();
	  d.getContentPane().add(bottomPane, BorderLayout.SOUTH);
	  GridBagConstraints gbc=new GridBagConstraints();
	  
	  gbc.fill = GridBagConstraints.HORIZONTAL;
	  gbc.anchor= GridBagConstraints.NORTHEAST;
	  gbc.insets=new Insets(5,5,0,0);
	  topPane.add(new JLabel("Count"), gbc);
	  gbc.gridx=1;
	trapCount.setPreferredSize(new Dimension(100,20));
	  topPane.add(trapCount, gbc);
	  gbc.gridy=1;
	  gbc.gridx=0;
	  topPane.add(new JLabel("Wait"), gbc);
	  gbc.gridx=1;
	  topPane.add(sleep, gbc);
	  // the OK button is reused by every dialog, so drop listeners from earlier dialogs
	  for (ActionListener listener : okButton.getActionListeners())
		  okButton.removeActionListener(listener);
	  okButton.addActionListener(new ActionListener()
	  { 
	  	public void actionPerformed(ActionEvent e) 
	  	{
    			d.dispose();
    			// Both fields go through Integer.parseInt, so non-numeric text throws
    			// NumberFormatException out of this listener and no burst starts.
    			burst(Integer.parseInt(trapCount.getText()), Integer.parseInt(sleep.getText()));
	  	}
	  });
	  JButton cancelButton = new JButton("Cancel");
	  cancelButton.addActionListener(new ActionListener()
	  { 
	  	public void actionPerformed(ActionEvent e) 
	  	{
    			d.dispose();
	  	}
	  });
	  bottomPane.add(okButton);
	  bottomPane.add(cancelButton);

	   d.pack();
	   WsDialog.centerWindow(this,d);
	   d.setResizable(false);
	   d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	   d.setVisible(true);
   }

  /**
   * Sends count traps one after another on a new thread, so the UI stays responsive, and waits
   * between sends through WsUtils.sleep with the Wait value. isBurst true suppresses the per-trap
   * success message, but failures are still reported. A count of zero or less sends nothing.
   */
  protected void burst(final int count, final int sleep)
  {
  	Runnable r = new Runnable()
  	{
  		public void run()
  		{
  			for (int i = 0; i < count; i++)
  			{
  				sendTrap(true);
  				WsUtils.sleep(sleep);
  			}
  		}
  	};
  	new Thread(r, "Trap Generator, Burst Thread").start();
  }

  /**
   * Binds a UDP transport to ipAddress on local port 10000, and traps are sent from that port. Any
   * IOException, including an unresolvable address or a port already in use, shows an error and
   * exits the program.
   */
  private void initSnmp(String ipAddress)
  {
      TransportMapping transport;
      try {
      	transport =
      		new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(ipAddress), 10000));
      	snmp = new Snmp(transport);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Failed to init SNMP stack: "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
  }

  /**
   * Column 1 (Type) gets a combo-box editor listing the Types constants and a label renderer that
   * shows the chosen constant's name.
   */
  private void setTable()
  {
  	varBinds.setRowHeight(20);
  	varBinds.setRowMargin(2);
  	TableColumn col = varBinds.getColumnModel().getColumn(1);
  	col.setCellEditor(new MyComboBoxEditor(Types.values()));
  	col.setCellRenderer(new MyComboBoxRenderer(Types.values()));
  }
  
  /**
   * Reads destination, port and trap OID from the form; a non-numeric port throws
   * NumberFormatException from parseInt.
   */
  protected void sendTrap(boolean isBurst)
  {
  	sendTrap(
		destAddress.getText(),
		Integer.parseInt(destPort.getText()),
		trapOID.getText(),
		isBurst);
  }

  /**
   * Each non-blank line must be "oid,type,value", with type spelled exactly as a Types constant;
   * "1.2.3,Integer,5" fills a row with OID 1.2.3, type Integer and value 5. Lines fill rows from 0
   * in order, and leftover rows are cleared to null. A line without exactly three fields, or more
   * lines than table rows, aborts with "Incorrect file format" and leaves the rows filled so far
   * in place. Cancelling the chooser leaves the table unchanged.
   */
  private void load() throws IOException
  {
  	 int value = fileChooser.showOpenDialog(this);
  	 if (value == JFileChooser.APPROVE_OPTION)
  	 {
  	 	File f = fileChooser.getSelectedFile();
  	 	try (BufferedReader reader = new BufferedReader(new FileReader(f)))
  	 	{
  	 	
  	 	String line = null;
  	 	int count = 0;
  	 	while ((line = reader.readLine()) != null)
  	 	{
  	 		if (line.trim().length() == 0)
  	 			continue;
  	 		// Splitting on every comma means a value that itself contains a comma gives more than
  	 		// three parts and is rejected.
  	 		String[] split = line.trim().split(","); 
  	 		if (split == null || split.length != 3 || count >= varBinds.getRowCount())
  	 		{
  	 			reader.close();
  	 			throw new IOException("Incorrect file format");
  	 		}
  	 		
  	 		String oid = split[0];
  	 		Types type = Types.valueOf(split[1]);
  	 		String val  = split[2];
  	 		
  	 		varBinds.getModel().setValueAt(oid, count, 0);
  	 		varBinds.getModel().setValueAt(type, count, 1);
  	 		varBinds.getModel().setValueAt(val, count, 2);
  	 		++count;
  	 	}
  	 	reader.close();
  	 	
  	 	for (int i = count; i < varBinds.getRowCount(); i++)
  	 	{
  	 		varBinds.getModel().setValueAt(null, i, 0);
  	 		varBinds.getModel().setValueAt(null, i, 1);
  	 		varBinds.getModel().setValueAt(null, i, 2);
  	 	}
  	 	}
  	 }  	
  }
  
  /**
   * Turns each table row with a non-empty OID into a VariableBinding, in row order, and skips
   * blank rows. A row with no type is sent as DisplayString, and a null value becomes an empty
   * string for string types. Integer rows use Integer.parseInt, so non-numeric text throws
   * NumberFormatException.
   */
  private void sendTrap(final String addr, final int port, final String oid, final boolean isBurst)
  {
  	TableModel model = varBinds.getModel();
  	Vector<VariableBinding> v = new Vector<VariableBinding>();
  	for (int i = 0; i < model.getRowCount(); i++)
  	{
  		String vOid = (String) model.getValueAt(i, 0);
  		Types type = (Types)model.getValueAt(i, 1);
  		String value = (String)model.getValueAt(i, 2);
  		
  		if (vOid == null || vOid.length() == 0)
  			continue;
  		
  		VariableBinding vb = new VariableBinding();
  		Variable var = null;
  		OID o = new OID(vOid);
  		switch (type == null ? Types.DisplayString : type)
  		{
  			case Integer: var = new Integer32(Integer.parseInt(value)); break;
  			case DisplayString: 
  				var = new OctetString(value == null ? "" : value); 
  				break;
  			case IpAddress: var = new IpAddress(value); break;
  			default: var = new OctetString(value == null ? "" : value); break;
  		}
  		
  		vb.setOid(o);
  		vb.setVariable(var);
  		v.add(vb);
  	}
  	
  	sendTrap(addr, port, oid, v, isBurst);
  }
  
  private void sendTrap(final String addr, final int port, final String oid, Vector<VariableBinding> v, boolean isBurst)
  {
      // Two extra slots hold the header bindings, and table bindings follow from index 2 in order;
      // three table rows give an array of five.
      VariableBinding[] vb = new VariableBinding[v.size()+2];
      // The uptime value is the current time in seconds since the epoch, wrapped as TimeTicks.
      vb[0] = new VariableBinding(new OID(sysUpTime),new TimeTicks(System.currentTimeMillis()/1000));
      vb[1] = new VariableBinding(new OID(snmpTrapOID),new OID(oid));
      for (int i = 2; i < vb.length; i++)
      	vb[i] = v.get(i - 2);
      
      PDU notifPdu = new PDU();
      notifPdu.setType(PDU.TRAP);
      
      for (VariableBinding binding : vb)
      	notifPdu.add(binding);
      
      Address targetAddress =
          GenericAddress.parse("udp:"+addr + "/" + port);
      CommunityTarget target = new CommunityTarget();
      target.setCommunity(new OctetString("trap"));
      target.setAddress(targetAddress);
      target.setRetries(2);
      target.setTimeout(1500);
      target.setVersion(SnmpConstants.version2c);
      try {
		snmp.send(notifPdu, target);
		// Only single sends report success; burst sends stay quiet unless one fails.
		if (!isBurst)
			message.setText("Trap sent to udp:"+addr + "/" + port);
	  } catch (IOException e) {
	  	  message.setText("Failed to send trap sent to udp:"+addr + "/" + port + ": "+e.getMessage());
	  }
  }
  
  /**
   * Constant names double as the type tokens accepted in loaded files and the items shown in the
   * Type column.
   */
  enum Types
  {
  	Integer,
  	DisplayString,
  	IpAddress
  }
  
  /**
   * Combo-box editor for the Type column, set to a smaller dialog font.
   */
  public class MyComboBoxEditor extends DefaultCellEditor
  {

    public MyComboBoxEditor(Types[] items) {
      super(new JComboBox(items));
      setFont(new Font("Dialog", Font.PLAIN, 11));
    }
  }


    public class MyComboBoxRenderer extends JLabel
      implements TableCellRenderer {

        public MyComboBoxRenderer(Types[] items) 
        {
        }

        /**
         * Reuses this one label for every cell. Its text is the value's toString, or blank for
         * null, and its colors follow the table's selection state.
         */
        public Component getTableCellRendererComponent(JTable table,
         Object value, boolean isSelected, boolean hasFocus, int row,
         int column) {
         
            if (value == null) setText("");
            else setText(value.toString());

            setFont(new Font("Dialog", Font.PLAIN, 11));

            if (isSelected) {
                setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            }
            else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }

            return this;
        }
    }


  public static void main(String[] args)
  {
  	String ipAddress = "127.0.0.1";
	if (args != null && args.length>0)
	{
		ipAddress = args[0];
	}

  	WsTrapGenerator frame = new WsTrapGenerator(ipAddress);
  	
  	frame.setTitle("Send Traps");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    frame.pack();
    frame.setResizable(false);
    frame.setVisible(true);
  }
}
