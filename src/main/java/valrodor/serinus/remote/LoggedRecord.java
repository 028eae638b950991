/*
 * A list of Record entries that also carries an integer number and a name, both set at
 * construction and changeable through plain getters and setters.
 */
package valrodor.serinus.remote;

import java.util.ArrayList;

public class LoggedRecord extends ArrayList<Record> {

	private static final long serialVersionUID = 3780863897289412949L;
	
	private int no;
	private String name;
	
	public LoggedRecord(int paraNo, String paraName) {
		super();
		no = paraNo;
		name = paraName;
	}
	
	public int getParaNO() {
		return no;
	}
	public void setParaNO(int paraNO) {
		no = paraNO;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
	

}
