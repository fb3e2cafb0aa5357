/*
 * Accumulates validation messages in a StringBuilder. toString drops one trailing newline, so
 * messages added with line breaks read as separate lines, and merging appends the other result's
 * trimmed text.
 */
package kd.epm.epbs.business.olap;

public class VerifyResult {

	private StringBuilder result = null;

	public VerifyResult() {
		this.result = new StringBuilder();
	}

	public void addVerifyMsgWithLineBreak(String msg){
		result.append(msg).append("\n");
	}

	public void addVerifyMsg(String msg){
		result.append(msg);
	}

	public boolean isEmpty(){
		return result==null||result.length()<=0;
	}

	public String toString(){
		String s=result.toString();
		return result==null ? "" : s.endsWith("\n")?s.substring(0,s.length()-1):s;
	}

	public void mergeVerifyResult(VerifyResult vs) {
		if(vs==null)
			return;
		result.append(vs.toString());
	}
}
