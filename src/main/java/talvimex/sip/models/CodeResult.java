/*
 * Immutable holder of one image-check result and its three accompanying strings. All four are set
 * together in the constructor and only read afterwards.
 */
package talvimex.sip.models;

/** 图片验证码的校验结果，经 EventBus 交给请求的页面。 */
public class CodeResult {
	private String result;
	private String nc_token;
	private String csessionid;
	private String sig;

	public CodeResult(String result, String nc_token, String csessionid, String sig) {
		this.result = result;
		this.nc_token = nc_token;
		this.csessionid = csessionid;
		this.sig = sig;
	}

	public String getResult() {
		return result;
	}

	public String getNc_token() {
		return nc_token;
	}

	public String getCsessionid() {
		return csessionid;
	}

	public String getSig() {
		return sig;
	}
}
