/*
 * Holds one user's settings as text properties, one instance per line of the sp file.
 * SpInfoHandler.readFile builds each instance by passing a parsed record with upper-cased keys to
 * ConvertUtil.convert2Bean. It stores the instance under "api_sp_" plus the record's USER_ID, and
 * getSpInfoMap hands the same instances to every caller. The class only stores and returns values:
 * setters assign without checks and getters return fields unchanged.
 */
package cn.com.talrolor.sms.handler;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Instances are mutable and shared through the map SpInfoHandler publishes, so a setter call on
 * one is seen by every reader of that map until the next reload replaces it with new instances.
 */
public class UserInfo {

	
	/**
	 * Every field is a String and starts as null; entries that look numeric, such as limits and
	 * counts, stay text, so callers must convert them and handle null themselves.
	 */
	private String spId;
	private String password;
	private String spFeeType;
	private String access_number;
	private String role_id;
	private String sp_channel;
	private String sp_level;
	private String sp_status;
	private String user_name;
	/**
	 * The map key is built from the record's raw USER_ID entry, not from this field, so the two
	 * can differ if this field is changed later.
	 */
	private String user_id;
	private String operator_status;
	private String platform;
	private String unicom_num;
	private String mobil_num;
	private String tel_num;
	private String sp_sign;
	private String channel_type;
	private String network;
	private String is_lock;
	private String domain;
	
	/**
	 * Field names mix camelCase and underscore styles, and each getter and setter copies its field
	 * name exactly, as in getSpId and getSp_channel.
	 */
	private String sub_policy;
	private String spCode;
	private String sp_error_count;
	private String day_max_send;
	private String month_max_send;
	private String feeMdn;
	private String sp_grade;
	private String sp_desc;
	private String sp_name;
	
	private String is_total_limit;
	private String samemdnmaxnum;
	private String mdnmaxnum;
	private String isWhiteSp;
	private String sp_type;
	private String sign_ahead;
	private String send_speed;
	private String report_url;
	private String reply_url;
	private String consume_rule;

	/**
	 * Values arrive already trimmed by SpInfoHandler.parse, and no setter trims, validates or
	 * converts them further.
	 */
	private String isvalidateip;
	private String spIp;
	private String sn_duplicate;
	private String custom_mdn;
	private String custommdnmaxnum;
	private String total_limit;
	
	private String keyword_send_interval;
	private String keyword_max_num;
	private String keyword_custom_num;
	private String keyword_custom_mdn;
	private String keyword;
	private String max_custom_num;
	private String max_custom_mdn; 
	private String db_name;
	private String wap_url; 
	
	private String url_prefix;   
	private String sequence_prefix;
	private String reporttype;
	private String callmdn;
	
	private String send_priority;

	/**
	 * Every accessor is a plain get or set with no side effects, so reading or writing a property
	 * never touches SpInfoHandler's file, map or timestamp.
	 */
	public String getSpId() {
		return spId;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSpFeeType() {
		return spFeeType;
	}

	public void setSpFeeType(String spFeeType) {
		this.spFeeType = spFeeType;
	}

	public String getAccess_number() {
		return access_number;
	}

	public void setAccess_number(String access_number) {
		this.access_number = access_number;
	}

	public String getRole_id() {
		return role_id;
	}

	public void setRole_id(String role_id) {
		this.role_id = role_id;
	}

	public String getSp_channel() {
		return sp_channel;
	}

	public void setSp_channel(String sp_channel) {
		this.sp_channel = sp_channel;
	}

	public String getSp_level() {
		return sp_level;
	}

	public void setSp_level(String sp_level) {
		this.sp_level = sp_level;
	}

	public String getSp_status() {
		return sp_status;
	}

	public void setSp_status(String sp_status) {
		this.sp_status = sp_status;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getOperator_status() {
		return operator_status;
	}

	public void setOperator_status(String operator_status) {
		this.operator_status = operator_status;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getUnicom_num() {
		return unicom_num;
	}

	public void setUnicom_num(String unicom_num) {
		this.unicom_num = unicom_num;
	}

	public String getMobil_num() {
		return mobil_num;
	}

	public void setMobil_num(String mobil_num) {
		this.mobil_num = mobil_num;
	}

	public String getTel_num() {
		return tel_num;
	}

	public void setTel_num(String tel_num) {
		this.tel_num = tel_num;
	}

	public String getSp_sign() {
		return sp_sign;
	}

	public void setSp_sign(String sp_sign) {
		this.sp_sign = sp_sign;
	}

	public String getChannel_type() {
		return channel_type;
	}

	public void setChannel_type(String channel_type) {
		this.channel_type = channel_type;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public String getIs_lock() {
		return is_lock;
	}

	public void setIs_lock(String is_lock) {
		this.is_lock = is_lock;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getSub_policy() {
		return sub_policy;
	}

	public void setSub_policy(String sub_policy) {
		this.sub_policy = sub_policy;
	}

	public String getSpCode() {
		return spCode;
	}

	public void setSpCode(String spCode) {
		this.spCode = spCode;
	}

	public String getSp_error_count() {
		return sp_error_count;
	}

	public void setSp_error_count(String sp_error_count) {
		this.sp_error_count = sp_error_count;
	}

	public String getDay_max_send() {
		return day_max_send;
	}

	public void setDay_max_send(String day_max_send) {
		this.day_max_send = day_max_send;
	}

	public String getMonth_max_send() {
		return month_max_send;
	}

	public void setMonth_max_send(String month_max_send) {
		this.month_max_send = month_max_send;
	}

	public String getFeeMdn() {
		return feeMdn;
	}

	public void setFeeMdn(String feeMdn) {
		this.feeMdn = feeMdn;
	}

	public String getSp_grade() {
		return sp_grade;
	}

	public void setSp_grade(String sp_grade) {
		this.sp_grade = sp_grade;
	}

	public String getSp_desc() {
		return sp_desc;
	}

	public void setSp_desc(String sp_desc) {
		this.sp_desc = sp_desc;
	}

	public String getSp_name() {
		return sp_name;
	}

	public void setSp_name(String sp_name) {
		this.sp_name = sp_name;
	}

	public String getIs_total_limit() {
		return is_total_limit;
	}

	public void setIs_total_limit(String is_total_limit) {
		this.is_total_limit = is_total_limit;
	}

	public String getSamemdnmaxnum() {
		return samemdnmaxnum;
	}

	public void setSamemdnmaxnum(String samemdnmaxnum) {
		this.samemdnmaxnum = samemdnmaxnum;
	}

	public String getMdnmaxnum() {
		return mdnmaxnum;
	}

	public void setMdnmaxnum(String mdnmaxnum) {
		this.mdnmaxnum = mdnmaxnum;
	}

	public String getIsWhiteSp() {
		return isWhiteSp;
	}

	public void setIsWhiteSp(String isWhiteSp) {
		this.isWhiteSp = isWhiteSp;
	}

	public String getSp_type() {
		return sp_type;
	}

	public void setSp_type(String sp_type) {
		this.sp_type = sp_type;
	}

	public String getSign_ahead() {
		return sign_ahead;
	}

	public void setSign_ahead(String sign_ahead) {
		this.sign_ahead = sign_ahead;
	}

	public String getSend_speed() {
		return send_speed;
	}

	public void setSend_speed(String send_speed) {
		this.send_speed = send_speed;
	}

	public String getReport_url() {
		return report_url;
	}

	public void setReport_url(String report_url) {
		this.report_url = report_url;
	}

	public String getReply_url() {
		return reply_url;
	}

	public void setReply_url(String reply_url) {
		this.reply_url = reply_url;
	}

	public String getConsume_rule() {
		return consume_rule;
	}

	public void setConsume_rule(String consume_rule) {
		this.consume_rule = consume_rule;
	}

	public String getIsvalidateip() {
		return isvalidateip;
	}

	public void setIsvalidateip(String isvalidateip) {
		this.isvalidateip = isvalidateip;
	}

	public String getSpIp() {
		return spIp;
	}

	public void setSpIp(String spIp) {
		this.spIp = spIp;
	}

	public String getSn_duplicate() {
		return sn_duplicate;
	}

	public void setSn_duplicate(String sn_duplicate) {
		this.sn_duplicate = sn_duplicate;
	}

	public String getCustom_mdn() {
		return custom_mdn;
	}

	public void setCustom_mdn(String custom_mdn) {
		this.custom_mdn = custom_mdn;
	}

	public String getCustommdnmaxnum() {
		return custommdnmaxnum;
	}

	public void setCustommdnmaxnum(String custommdnmaxnum) {
		this.custommdnmaxnum = custommdnmaxnum;
	}

	public String getTotal_limit() {
		return total_limit;
	}

	public void setTotal_limit(String total_limit) {
		this.total_limit = total_limit;
	}

	public String getKeyword_send_interval() {
		return keyword_send_interval;
	}

	public void setKeyword_send_interval(String keyword_send_interval) {
		this.keyword_send_interval = keyword_send_interval;
	}

	public String getKeyword_max_num() {
		return keyword_max_num;
	}

	public void setKeyword_max_num(String keyword_max_num) {
		this.keyword_max_num = keyword_max_num;
	}

	public String getKeyword_custom_num() {
		return keyword_custom_num;
	}

	public void setKeyword_custom_num(String keyword_custom_num) {
		this.keyword_custom_num = keyword_custom_num;
	}

	public String getKeyword_custom_mdn() {
		return keyword_custom_mdn;
	}

	public void setKeyword_custom_mdn(String keyword_custom_mdn) {
		this.keyword_custom_mdn = keyword_custom_mdn;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getMax_custom_num() {
		return max_custom_num;
	}

	public void setMax_custom_num(String max_custom_num) {
		this.max_custom_num = max_custom_num;
	}

	public String getMax_custom_mdn() {
		return max_custom_mdn;
	}

	public void setMax_custom_mdn(String max_custom_mdn) {
		this.max_custom_mdn = max_custom_mdn;
	}

	public String getDb_name() {
		return db_name;
	}

	public void setDb_name(String db_name) {
		this.db_name = db_name;
	}

	public String getWap_url() {
		return wap_url;
	}

	public void setWap_url(String wap_url) {
		this.wap_url = wap_url;
	}

	public String getUrl_prefix() {
		return url_prefix;
	}

	public void setUrl_prefix(String url_prefix) {
		this.url_prefix = url_prefix;
	}

	public String getSequence_prefix() {
		return sequence_prefix;
	}

	public void setSequence_prefix(String sequence_prefix) {
		this.sequence_prefix = sequence_prefix;
	}

	public String getReporttype() {
		return reporttype;
	}

	public void setReporttype(String reporttype) {
		this.reporttype = reporttype;
	}

	public String getCallmdn() {
		return callmdn;
	}

	public void setCallmdn(String callmdn) {
		this.callmdn = callmdn;
	}

	public String getSend_priority() {
		return send_priority;
	}

	public void setSend_priority(String send_priority) {
		this.send_priority = send_priority;
	}

	/**
	 * reflectionToString prints every instance field by name, the password included, so logging an
	 * instance writes that value into the log.
	 */
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	
}
