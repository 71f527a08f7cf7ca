/*
 * Pairs a numeric result code with its symbolic name for SecurityEngineException's lookup table.
 */
package com.fenvavia.security.exception;

class CodeToStr
{
	public CodeToStr(int code_, String str_)
	{
		code = code_;
		detailstr = str_;
	}

	public int code;
	public String detailstr;
}
