/*
 * Stand-in for the messaging server's console API (package server), which the project lacks:
 * the result of a console call, 0 when it succeeded.
 */
package server;

public class ErrorInfo
{
	private int iResultCode;
	private String sErrorMessage = "";

	public int getResultCode()
	{
		return iResultCode;
	}

	public String getErrorMessage()
	{
		return sErrorMessage;
	}

	void setError(int iResultCode, String sErrorMessage)
	{
		this.iResultCode = iResultCode;
		this.sErrorMessage = sErrorMessage;
	}
}
