package com.evvolin.api;

import static com.evvolin.util.AppUtils.BASE_URL;
import static com.evvolin.util.AppUtils.cachedString;
import static com.evvolin.util.AppUtils.emptyString;

import java.io.IOException;

import com.evvolin.base.HttpHelper;

import okhttp3.aa;
import okhttp3.ac;
import okhttp3.s;

/**
 * Static wrappers over the capital endpoints under BASE_URL. Each call blocks until the reply
 * arrives. A reply that fails the d() check becomes an IOException whose message carries the
 * reply's string form. Otherwise the raw reply text is returned unparsed, and callers do the
 * parsing.
 */
public class CapitalApi extends HttpHelper {
  /**
   * Both ints are appended as they are, so they need no escaping. For example, page 2 and type 1
   * give "...&page_num=2&coupon_type=1".
   */
  public static String fetchCoupons(int pageNum, int couponType) throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/my/capital/coupons?v=" + cachedString
                                   + "&token=" + emptyString + "&page_num=" + pageNum
                                   + "&coupon_type=" + couponType).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  public static String fetchCouponShare() throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/my/capital/coupons/share?v=" + cachedString
                                   + "&token=" + emptyString).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  /**
   * investId goes into the query unescaped, so the caller must pass a value that needs no URL
   * encoding. A stray '&' or '#' would split or cut off the query.
   */
  public static String fetchProjectCoupons(int pageNum, String investId) throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/my/capital/coupons/project?v=" + cachedString
                                   + "&token=" + emptyString + "&page_num=" + pageNum
                                   + "&invest_id=" + investId).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  public static String fetchDailyInterest(int pageNum) throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/my/capital/dailyInterest?v=" + cachedString
                                   + "&token=" + emptyString + "&page_num=" + pageNum).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  public static String fetchCashFlow(int pageNum) throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/my/capital/flow/new?v=" + cachedString
                                   + "&token=" + emptyString + "&page_num=" + pageNum).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  public static String fetchWithdrawRecords(int pageNum) throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/my/capital/withdrawRecords?v=" + cachedString
                                   + "&token=" + emptyString + "&page_num=" + pageNum).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  public static String fetchChargeRecords(int pageNum) throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/my/capital/chargeRecords?v=" + cachedString
                                   + "&token=" + emptyString + "&page_num=" + pageNum).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  public static String fetchWithdraw() throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/my/xw/withdraw?v=" + cachedString + "&token="
                                   + emptyString).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  /**
   * withdrawAmount is appended as given, so its exact text, decimals included, reaches the server
   * unchanged and unescaped.
   */
  public static String fetchWithdrawCalc(String withdrawAmount) throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/my/xw/withdrawCal?v=" + cachedString + "&token="
                                   + emptyString + "&withdraw_amount=" + withdrawAmount).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  /**
   * Unlike the query-string calls, this one sends its fields in a form built with s and runs
   * through client rather than execute. The photo strings therefore need no URL escaping.
   */
  public static String uploadIdCardPhoto(String cardPros, String cardCons) throws IOException {
    s body = new s.a().a("token", emptyString)
                              .a("card_pros", cardPros)
                              .a("card_cons", cardCons)
                              .a("v", cachedString)
                              .a();
    aa request = new aa.a().a(BASE_URL + "rest/my/info/idCardPhoto")
                                                .a(body)
                                                .d();
    ac response = client.a(request).b();
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  /**
   * onOrder is inserted into the query unescaped, the same rule as investId above.
   */
  public static String fetchChargeStatus(String onOrder) throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/my/chargestatus?v=" + cachedString
                                   + "&token=" + emptyString + "&on_order=" + onOrder).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  public static String fetchInvestStatus(String investId) throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/my/investstatus?v=" + cachedString + "&token="
                                   + emptyString + "&invest_id=" + investId).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  /**
   * id becomes a path segment, so id 15 posts to "rest/my/15/addBankInfo". The address fields
   * travel in the form, not the URL.
   */
  public static String addBankInfo(int id,
                                   String bankAddress,
                                   String bankCity,
                                   String bankProv) throws IOException {
    s body = new s.a().a("token", emptyString)
                              .a("bank_address", bankAddress)
                              .a("bank_city", bankCity)
                              .a("bank_prov", bankProv)
                              .a("v", cachedString)
                              .a();
    aa request = new aa.a().a(BASE_URL + "rest/my/" + id + "/addBankInfo")
                                                .a(body)
                                                .d();
    ac response = client.a(request).b();
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  public static String fetchLlBankList() throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/my/llBankList?v=" + cachedString + "&token="
                                   + emptyString).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  public static String fetchBankList() throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/my/bankList?v=" + cachedString + "&token="
                                   + emptyString).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }

  /**
   * This is the only call in this class that sends v without a token parameter.
   */
  public static String fetchProvinceAndCity() throws IOException {
    aa request = new aa.a().a(BASE_URL + "rest/provinceAndCity?v=" + cachedString).d();
    ac response = execute(request);
    if (!response.d()) throw new IOException("Unexpected code " + response);
    return response.h().string();
  }
}
