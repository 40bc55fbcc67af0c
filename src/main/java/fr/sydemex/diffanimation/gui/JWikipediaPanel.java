/*
 * Builds a Swing form for picking a Wikipedia language edition, an article by title or page ID,
 * the two ends of a revision range and a revision count, and turns the picks into a MediaWiki API
 * query URL. The constructor assembles three titled sections. Each set of options is an AWT
 * CheckboxGroup, so its boxes act as radio buttons, and each box reports to itemStateChanged. That
 * listener greys out and locks the text fields of unchosen options, and makes max read-only when
 * neither range end is on its default. Callers run validateEntries, which shows a warning dialog
 * and returns false at the first bad field, before getUrl, because both read the live widget
 * states and max's editable flag.
 */
package fr.sydemex.diffanimation.gui;

import fr.sydemex.utils.SpringUtilities;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.CompoundBorder;

public class JWikipediaPanel extends JPanel implements ItemListener {
	/**
	 * Background for locked text fields; their text is drawn in Color.gray on top of it.
	 */
	protected Color gray=new Color(220,220,220);
	
	protected Checkbox cb_title;
	protected JTextField ta_title=new JTextField(20);
	protected Checkbox cb_id;
	protected JTextField ta_id=new JTextField(7);
	
	protected Checkbox from_default;
	protected Checkbox from_id;
	protected Checkbox from_ts;
	protected JTextField tf_from_id=new JTextField(7);
	protected JTextField tf_from_ts=new JTextField(10);

	protected Checkbox to_default;
	protected Checkbox to_id;
	protected Checkbox to_ts;
	protected JTextField tf_to_id=new JTextField(7);
	protected JTextField tf_to_ts=new JTextField(10);
	/**
	 * Its editable flag records whether a revision count applies: getUrl and validateEntries test
	 * max.isEditable() rather than the range checkboxes.
	 */
	protected JTextField max=new JTextField(4);
	
	

	protected Checkbox frwiki;
	protected Checkbox enwiki;

	JWikipediaPanel(){
		addComponents();
	}

	private void addComponents() { 
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.add(this.wikipediaPanel());
		this.add(this.articlePanel());
		this.add(this.panelRevisions());
	}

	private JPanel wikipediaPanel(){
		JPanel panel = new JPanel();
		panel.setBorder(
				new CompoundBorder(BorderFactory.createTitledBorder(
						"Wikipedia version"), 
						BorderFactory.createEmptyBorder(5,5,5,5)));
		CheckboxGroup cbg=new CheckboxGroup();

		// English starts selected, so an untouched form queries en.wikipedia.org.
		enwiki=new Checkbox(" english",cbg,true);
		setActive(enwiki, true);
		enwiki.addItemListener(this);
		frwiki=new Checkbox(" french",cbg,false);
		setActive(frwiki, true);
		frwiki.addItemListener(this);
		panel.add(enwiki);
		panel.add(frwiki);	    			

		return panel;
	}

	private JPanel articlePanel(){
		JPanel panel = new JPanel();
		panel.setBorder(
				new CompoundBorder(BorderFactory.createTitledBorder(
						"Article"
						), 
						BorderFactory.createEmptyBorder(5,5,5,5)));
		panel.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH; //component grows in both directions

		CheckboxGroup cbg=new CheckboxGroup();

		cb_title=new Checkbox(" Title",cbg,true);
		// Title starts selected, so the ID field stays locked until cb_id is chosen.
		setActive(cb_title,ta_title,true);
		ta_title.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		cb_title.addItemListener(this);

		cb_id=new Checkbox(" ID",cbg,false);
		cb_id.addItemListener(this);	    
		setActive(cb_id,ta_id,false);
		ta_id.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		// Column 0 puts the title checkbox above its field and column 1 does the same for ID; the
		// insets are set before the column 1 adds, so only the ID components get the 10-pixel side
		// gaps.
		c.gridx = 0;
		c.gridy = 0;
		panel.add(cb_title, c);
		c.gridy = 1;
		panel.add(ta_title, c);
		c.insets=new Insets(0,10,0,10);
		c.gridx = 1;
		c.gridy = 0;
		panel.add(cb_id, c);
		c.gridy = 1;
		panel.add(ta_id, c);

		return panel;
	}	
	
	private JPanel panelRevisions(){
		JPanel panel = new JPanel();
		panel.setBorder(
				new CompoundBorder(BorderFactory.createTitledBorder(
						"Revisions"), 
						BorderFactory.createEmptyBorder(5,5,5,5)));

		panel.add(this.panelfrom());
		panel.add(this.panelto());
		panel.add(this.panelMax());

		return panel;
	}

	public  JPanel panelMax(){
		JPanel p=new JPanel();
		p.setBorder(
				new CompoundBorder(BorderFactory.createTitledBorder(
						"Max (2-50)"), 
						BorderFactory.createEmptyBorder(5,5,5,5)));
		// Starts at 10, inside the 2 to 50 range that validateEntries enforces.
		max.setText("10");
		setActive(max,true);
		p.add(max);
		return p;
	}


	public  JPanel panelfrom(){
		JPanel panel=new JPanel();
		panel.setBorder(
				new CompoundBorder(BorderFactory.createTitledBorder(
						"From"), 
						BorderFactory.createEmptyBorder(5,5,5,5)));
		panel.setLayout(new SpringLayout());
		CheckboxGroup cbg=new CheckboxGroup();
		from_default=new Checkbox("Default (max revisions)",cbg,true);
		setActive(from_default,true);
		from_default.addItemListener(this);

		from_ts=new Checkbox("Date (YYYY-MM-DD)",cbg,false);
		from_ts.addItemListener(this);
		setActive(from_ts,tf_from_ts,false);
		tf_from_ts.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		from_id=new Checkbox("ID",cbg,false);
		from_id.addItemListener(this);
		setActive(from_id,tf_from_id,false);
		tf_from_id.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		// The empty label fills the second cell of row one, so the six children match the 3 by 2
		// grid given to makeCompactGrid and each later checkbox lines up with its own field.
		panel.add(from_default);
		panel.add(new JLabel(""));
		
		panel.add(from_ts);
		panel.add(tf_from_ts);
		
		panel.add(from_id);
		panel.add(tf_from_id);

		SpringUtilities.makeCompactGrid(panel, 3, 2, 6,6,6,6);
		return panel;
	}
	
	/**
	 * Returns the raw text of whichever field is chosen, without checks.
	 */
	public String getArticle(){
		if(cb_title.getState())
			return ta_title.getText();
		else
			return ta_id.getText();
	}
	
	/**
	 * Returns only the site root over http, not the api.php path that getUrl builds.
	 */
	public String getWikiApi(){
		if (frwiki.getState()) return "http://fr.wikipedia.org";
		return "http://en.wikipedia.org";
	}
	
	/**
	 * Builds a MediaWiki query that lists only revision IDs as XML. The "From" end is sent as
	 * rvend/rvendid and the "To" end as rvstart/rvstartid. The title is URL-encoded; the other
	 * text fields are appended as typed, so run validateEntries first.
	 */
	public String getUrl(){
		String version;
		if (frwiki.getState()) version="fr";
		else version="en";
		
		String article="";
		if(cb_title.getState())
			article="titles="+URLEncoder.encode(ta_title.getText(), StandardCharsets.UTF_8);
		else
			article="pageids="+ta_id.getText();
		
		//Revisions
		String from="";
		// A chosen date loses its dashes and gets midnight appended: "2020-03-05" becomes
		// &rvend=20200305000000. With the default option nothing is appended, so that end of the
		// range is left open.
		if(from_id.getState())
			from+="&rvendid="+tf_from_id.getText();
		else if(from_ts.getState())
			from+="&rvend="+tf_from_ts.getText().replaceAll("-", "")+"000000";
		
		String to="";
		if(to_id.getState())
			to+="&rvstartid="+tf_to_id.getText();
		else if(to_ts.getState())
			to+="&rvstart="+tf_to_ts.getText().replaceAll("-", "")+"000000";
		
		String limit="";
		// A read-only max sends the fixed limit 50.
		if(max.isEditable())
			limit="&rvlimit="+max.getText();
		else
			limit="&rvlimit=50";
		
		
		String url="http://"
				 +version
				 +".wikipedia.org/w/api.php?action=query&"
				 +"prop=revisions&"
				 +article
				 +"&rvprop=ids&format=xml"
				 +from+to+limit;
		return url;
	}

	public  JPanel panelto(){
		JPanel panel=new JPanel();
		panel.setBorder(
				new CompoundBorder(BorderFactory.createTitledBorder(
						"To"), 
						BorderFactory.createEmptyBorder(5,5,5,5)));
		panel.setLayout(new SpringLayout());
		CheckboxGroup cbg=new CheckboxGroup();
		to_default=new Checkbox("Default (max revisions)",cbg,true);
		setActive(to_default,true);
		to_default.addItemListener(this);

		to_ts=new Checkbox("Date (YYYY-MM-DD)",cbg,false);
		tf_to_ts.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		setActive(to_ts,tf_to_ts,false);
		to_ts.addItemListener(this);

		to_id=new Checkbox("ID",cbg,false);
		tf_to_id.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		setActive(to_id,tf_to_id,false);
		to_id.addItemListener(this);

		panel.add(to_default);
		panel.add(new JLabel(""));

		panel.add(to_ts);
		panel.add(tf_to_ts);

		panel.add(to_id);
		panel.add(tf_to_id);

		SpringUtilities.makeCompactGrid(panel, 3, 2, 6,6,6,6);
		return panel;
	}
	
	/**
	 * Does nothing, so the checkbox stays usable; it lets callers pass a checkbox and its field
	 * together through the three-argument overload.
	 */
	private void setActive(Checkbox box,boolean active){
		// checkboxes are left unchanged
	}
	
	/**
	 * Locking keeps the typed text, so switching back to an option brings back its earlier entry;
	 * getUrl reads only the fields of chosen options.
	 */
	private void setActive(JTextField text,boolean active){
		if (active){
			text.setBackground(Color.white);
			text.setForeground(Color.black);
			text.setEditable(true);
		}
		else{
			text.setBackground(gray);
			text.setForeground(Color.gray);
			text.setEditable(false);
		}
	}
	
	private void setActive(Checkbox box,JTextField text,boolean active){
		setActive(box, active);
		setActive(text, active);
	}
	
	public boolean validateEntries(){
		//ARTICLE
		if (cb_title.getState() && ta_title.getText().isEmpty()){
			JOptionPane.showMessageDialog(null, "Empty title", "Wikiepdia API Query",JOptionPane.WARNING_MESSAGE);	
			return false;
		}
		
		// Any text Integer.parseInt accepts within int range passes, so "" or "12a" is rejected.
		if (cb_id.getState()){
			try {
				Integer.parseInt(ta_id.getText());
			} catch (NumberFormatException e){
				JOptionPane.showMessageDialog(null, "Invalid article ID", "Wikiepdia API Query",JOptionPane.WARNING_MESSAGE);	
				return false;
			}
		
		}

		//REVISIONS

		//revisions ID
		if (from_id.getState() || to_id.getState()){
			int from=0;
			int to=0;
			try {
				if (from_id.getState()) from = Integer.parseInt(tf_from_id.getText());
				if (to_id.getState())   to = Integer.parseInt(tf_to_id.getText());
				// Order is checked only when both ends are IDs, and equal IDs fail: 100 to 100 is
				// rejected, 99 to 100 passes.
				if (from_id.getState() && to_id.getState())
					if(from>=to){
						JOptionPane.showMessageDialog(null, "From ID has to be lower than To ID", "Wikiepdia API Query",JOptionPane.WARNING_MESSAGE);	
						return false;
					}
			} catch (NumberFormatException e){
				JOptionPane.showMessageDialog(null, "Invalid Revisions IDs", "Wikiepdia API Query",JOptionPane.WARNING_MESSAGE);	
				return false;
			}
		}
		// Takes dates in the form "yyyy-MM-dd" only, the same form that getUrl reshapes into a
		// timestamp: no single-digit month or day, no out-of-range value.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		//revisions timestamps
		if (from_ts.getState() || to_ts.getState()){
			try {
				// An unchosen end stays null, and the && guard below compares only when both are
				// set, so no null is dereferenced. Equal dates pass because after is false for
				// them, unlike equal IDs.
				Date from = from_ts.getState() ? parseDate(format, tf_from_ts.getText()) : null;
				Date to = to_ts.getState() ? parseDate(format, tf_to_ts.getText()) : null;
				if (from_ts.getState() && to_ts.getState() && from.after(to)){
					JOptionPane.showMessageDialog(null, "From timestamp has to be before To timestamp", "Wikiepdia API Query",JOptionPane.WARNING_MESSAGE);	
					return false;
				}
			} catch (ParseException e){
				JOptionPane.showMessageDialog(null, "Invalid Revisions Timestamps", "Wikiepdia API Query",JOptionPane.WARNING_MESSAGE);	
				return false;
			}
		}
		
		//max
		if (max.isEditable()){
			try {
				Integer.parseInt(max.getText());
			} catch (NumberFormatException e){
				JOptionPane.showMessageDialog(null, "Invalid max revision", "Wikiepdia API Query",JOptionPane.WARNING_MESSAGE);	
				return false;
			}
		}
		
		
		// A read-only max is checked as the 50 that getUrl sends instead. The UI hint "Max (2-50)"
		// names the same bounds.
		int m=max.isEditable() ? Integer.parseInt(max.getText()) : 50;
		// With 1 or 51 the check fails and 2 or 50 pass. The parseInt above cannot throw here,
		// because a bad editable value already returned false in the block before.
		if (m<2 || m>50){
			JOptionPane.showMessageDialog(null, "Invalid max revision", "Wikiepdia API Query",JOptionPane.WARNING_MESSAGE);	
			return false;
		}
		return true;
	}

	/** Parses a date that format gives back as the same text */
	private static Date parseDate(DateFormat format, String text) throws ParseException {
		// parse may stop before the end of the text, so "2020-03-05x" parses; formatting gives
		// back "2020-03-05", which differs, and the text is rejected.
		Date date = format.parse(text);
		if (!format.format(date).equals(text))
			throw new ParseException(text, 0);
		return date;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Each branch matches the event source by identity and sets the state of every option in
		// that group, not only the one clicked.
		if (e.getSource()==cb_title){
			setActive(cb_title,ta_title,true);
			setActive(cb_id, ta_id,false);
		}
		else if (e.getSource()==cb_id){
			setActive(cb_title,ta_title,false);
			setActive(cb_id, ta_id,true);
		}
		// from
		else if(e.getSource()==from_default){
			// One default end re-enables max whatever the other end holds, because the count then
			// bounds how far the open end reaches.
			setActive(from_default,true);
			setActive(max,true);
			setActive(from_ts,tf_from_ts,false);
			setActive(from_id, tf_from_id,false);
		}
		else if(e.getSource()==from_ts){
			setActive(from_default,false);
			// max is locked only if the other end is also non-default: with to_default selected,
			// choosing from_ts leaves max editable.
			if (!to_default.getState())
				setActive(max,false);
			setActive(from_ts,tf_from_ts,true);
			setActive(from_id, tf_from_id,false);
		}
		else if(e.getSource()==from_id){
			setActive(from_default,false);
			if (!to_default.getState())
				setActive(max,false);
			setActive(from_ts,tf_from_ts,false);
			setActive(from_id, tf_from_id,true);
		}
		
		//To
		else if(e.getSource()==to_default){
			setActive(to_default,true);
			setActive(max,true);
			setActive(to_ts,tf_to_ts,false);
			setActive(to_id, tf_to_id,false);
		}
		else if(e.getSource()==to_ts){
			setActive(to_default,false);
			if (!from_default.getState())
				setActive(max,false);
			setActive(to_ts,tf_to_ts,true);
			setActive(to_id, tf_to_id,false);
		}
		else if(e.getSource()==to_id){
			setActive(to_default,false);
			if (!from_default.getState())
				setActive(max,false);
			setActive(to_ts,tf_to_ts,false);
			setActive(to_id, tf_to_id,true);
		}
	}
}
