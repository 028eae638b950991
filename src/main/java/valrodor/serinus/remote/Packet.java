/*
 * Represents one frame of a serial command protocol, built from fields for sending or parsed from
 * received bytes. A frame is 2, ID, command, 3, data length, data, checksum, 4, so its size is the
 * length plus seven. The checksum is the XOR of the ID, command, length and data bytes.
 */
package valrodor.serinus.remote;

public class Packet {
	//Packet
	//STX,MultiDropID,Control Code,ETX  
	public static final byte COMMAND_CommunicationError=0;
	public static final byte COMMAND_GetIEEEValue=1;	
	public static final byte COMMAND_GetLoggedData=2;
	public static final byte COMMAND_GetVersion=3;
	public static final byte COMMAND_SetIEEEValue=4;
	public static final byte COMMAND_GetInstrumentType=5;
	public static final byte COMMAND_Reset=6;
	public static final byte COMMAND_ReadSetClock=7;
	public static final byte COMMAND_GetScreen=8;	
	public static final byte COMMAND_SendKeys=9;
	public static final byte COMMAND_NutDump=10;
	
	private byte MultiDropID;	
	/**
	 * Set true only by the parsing constructor on success; the other constructors leave it false.
	 */
	private boolean VALID;
	public byte Command;
	private byte[] Data;
	/**
	 * Read unsigned (0 to 255) wherever it sizes an array.
	 */
	private byte Length;
			
	public Packet(byte multiDropID, byte command, byte length, byte[] data) {
		this.MultiDropID = multiDropID;
		this.Command = command;
		this.Data = data;
		this.Length = length;
		}
	
	/**
	 * Each failed check returns early with VALID false. Example: ID 1, command 3, length 0 gives
	 * checksum 1^3^0 = 2, so the bytes 2,1,3,3,0,2,4 parse as valid.
	 */
	public Packet(byte[] stream) {	
		int sum=0;
		if (stream.length < 7) {
			this.VALID = false;
			return;
			}
		if (stream[0] != 2 || stream[3] != 3) {
			this.VALID = false;
			return;
			}
	
		byte multiDropID = stream[1];
		byte command = stream[2];
		byte len = stream[4];
		sum ^= multiDropID&0xff;
		sum ^= command&0xff;
		sum ^= len&0xff;
				
		byte[] newData = new byte[len&0xff];
		// Bytes past the length plus seven are ignored.
		if (stream.length < newData.length + 7) {
			this.VALID = false;
			return;
			}
		
		byte checksum = stream[newData.length + 5];		
		for (int i = 5; i < 5 + newData.length; i++) {
			// Copies each data byte and folds it into the checksum in one pass.
			sum ^= (newData[i - 5] = stream[i]) & 0xff;					
			}
		
		if(sum != (checksum&0xff)){
			this.VALID = false;
			return;
			}
		
		if (stream[newData.length + 6] != 4) {
			this.VALID = false;
			return;
			}
		this.MultiDropID = multiDropID;
		this.Command = command;
		this.Length = len;
		this.Data = newData;
		this.VALID = true;		
		}
	
	public Packet(){
		this.VALID = false;
		}
		
	public byte getLength(){
		return this.Length;
		}
		
	/**
	 * Frame size and copy count come from Length, so Data must hold at least that many bytes.
	 */
	public byte[] toBytes() {
		int dataLen=Length&0xff;
		byte[] ret = new byte[dataLen + 7];
		ret[0] = 2;
		ret[1] = this.MultiDropID;
		ret[2] = this.Command;
		ret[3] = 3;
		ret[4] = this.Length;
		if (dataLen > 0)
			System.arraycopy(this.Data, 0, ret, 5, dataLen);
		ret[ret.length - 2] = CalculateChecksum();
		ret[ret.length - 1] = 4;
		return ret;
		}
	
	private byte CalculateChecksum() {
		int ret = 0;
		for (byte b : new byte[] { this.MultiDropID, this.Command, this.Length }){
			ret ^= b&0xff;
			}
		for (byte b : this.Data){
			ret ^= b&0xff;
			}
		return (byte) ret;
		}
	
	public byte[] getData() {
		return Data;
		}
	
	public boolean isValid(){
		return this.VALID;
		}
}
