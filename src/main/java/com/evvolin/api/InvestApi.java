/*
 * Sends investment requests for the current token: referral and red-bag lists, repayment, overdue,
 * project and debt lists, single project or debt details, and the sale, cancel and delete actions
 * on a project or debt. URLs are built from BASE_URL plus a path that may embed a project or debt
 * id, with versionName and token read from AppUtils on each call. Project and debt paths come in
 * pairs: the exchange and exchangeCancel paths are read with a GET that puts v and token in the
 * query and written with a POST that carries them as form fields. exchangeProject and exchangeDebt
 * encrypt the password with RsaUtils before posting.
 */
package com.evvolin.api;

import static com.evvolin.util.AppUtils.BASE_URL;
import static com.evvolin.util.AppUtils.versionName;
import static com.evvolin.util.AppUtils.token;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.RsaUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

/**
 * Static wrappers over the invest endpoints. Calls that only read put v, token and paging into the
 * query and use execute. Calls that change state post a form through client. Every call raises an
 * IOException when the reply fails the isSuccessful() check and otherwise returns the reply text unparsed.
 */
public class InvestApi extends HttpHelper {

  /**
   * Takes no arguments; the reply depends only on the token and version read at call time.
   */
  public static String fetchRecommend() throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/info/recommend?v=" + versionName
                                   + "&token=" + token).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * pageNum becomes page_num after v and token, so pageNum 3 ends the URL with "&page_num=3". The
   * bonus list below is built the same way on the recommend/bonus path.
   */
  public static String fetchRecommendUsers(int pageNum) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/info/recommend/users?v=" + versionName
                                   + "&token=" + token + "&page_num=" + pageNum).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  public static String fetchRecommendBonus(int pageNum) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/info/recommend/bonus?v=" + versionName
                                   + "&token=" + token + "&page_num=" + pageNum).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Unpaged read of invest/redBag with only v and token; the next method reads a paged list on its
   * own path literal.
   */
  public static String fetchRedBag() throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/redBag?v=" + versionName + "&token="
                                   + token).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  public static String fetchReceivedRedBags(int pageNum) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/recievedRedBag?v=" + versionName
                                   + "&token=" + token + "&page_num=" + pageNum).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Repayments and unrepayments differ only in the final path segment; both send a single
   * page_num.
   */
  public static String fetchRepayments(int pageNum) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/repayment?v=" + versionName
                                   + "&token=" + token + "&page_num=" + pageNum).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  public static String fetchUnrepayments(int pageNum) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/unrepayment?v=" + versionName
                                   + "&token=" + token + "&page_num=" + pageNum).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * tag is sent alongside the page: pageNum 1 and tag 2 end the URL with "&page_num=1&tag=2".
   */
  public static String fetchOverdueOrWarnList(int pageNum, int tag) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/overdueOrWarnList?v=" + versionName
                                   + "&token=" + token + "&page_num=" + pageNum + "&tag="
                                   + tag).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * projectTag goes into project_tag after page_num, so fetchProjects(2, 0) ends with
   * "&page_num=2&project_tag=0".
   */
  public static String fetchProjects(int pageNum, int projectTag) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/projects?v=" + versionName
                                   + "&token=" + token + "&page_num=" + pageNum
                                   + "&project_tag=" + projectTag).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Same as fetchProjects but on the debts path, with the filter under debt_tag.
   */
  public static String fetchDebts(int pageNum, int debtTag) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/debts?v=" + versionName + "&token="
                                   + token + "&page_num=" + pageNum + "&debt_tag=" + debtTag)
                               .build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * projectId is a path segment, so "12" requests BASE_URL + "rest/my/invest/projects/12?v=..."
   * with v and token following the id in the query.
   */
  public static String fetchProjectDetail(String projectId) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/projects/" + projectId + "?v="
                                   + versionName + "&token=" + token).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Unlike the other debt calls, this one takes debtId as an int; string concatenation turns it
   * into text, so 45 becomes "debts/45".
   */
  public static String fetchDebtDetail(int debtId) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/debts/" + debtId + "?v=" + versionName
                                   + "&token=" + token).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Deletion is a POST to projects/{id}/delete whose form holds only token and v; the id travels
   * in the path.
   */
  public static String deleteProject(String projectId) throws IOException {
    FormBody body = new FormBody.Builder().add("token", token)
                              .add("v", versionName)
                              .build();
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/projects/" + projectId + "/delete")
                                                .post(body)
                                                .build();
    // Form posts skip the inherited execute and go straight through client.newCall(...).execute(),
    // which blocks until a reply arrives.
    Response response = client.newCall(request).execute();
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * The debt counterpart of deleteProject, with the same two-field form on debts/{id}/delete.
   */
  public static String deleteDebt(String debtId) throws IOException {
    FormBody body = new FormBody.Builder().add("token", token)
                              .add("v", versionName)
                              .build();
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/debts/" + debtId + "/delete")
                                                .post(body)
                                                .build();
    Response response = client.newCall(request).execute();
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * GET on projects/{id}/exchange; exchangeProject posts to this same path with the sale fields.
   */
  public static String fetchProjectExchange(String projectId) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/projects/" + projectId + "/exchange?v="
                                   + versionName + "&token=" + token).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Debt counterpart of fetchProjectExchange; exchangeDebt posts to the same path.
   */
  public static String fetchDebtExchange(String debtId) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/debts/" + debtId + "/exchange?v="
                                   + versionName + "&token=" + token).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Posts a project sale to projects/{id}/exchange with five form fields: sale_price, sms_code,
   * the encrypted password, token and v. salePrice and smsCode pass through as given.
   */
  public static String exchangeProject(String projectId,
                                       String salePrice,
                                       String smsCode,
                                       String password) throws IOException {
    // The password is sent RSA-encrypted with the server's public key; empty on failure.
    String encryptPass = "";
    // Both the key parse and the encryption run inside this try, so any exception from either step
    // lands in the catch below.
    try {
      String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+"
              + "v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cx"
              + "ZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0"
              + "ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwK"
              + "BuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D0"
              + "8yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB";
      // parsePublicKey turns the literal into a key object, and encryptWithPublicKey produces the
      // String placed in the password field.
      encryptPass = RsaUtils.encryptWithPublicKey(password, RsaUtils.parsePublicKey(publicKey));
    } catch (Exception e) {
      // The exception is only printed; the method carries on and still sends the request, so the
      // caller gets no IOException for an encryption failure.
      e.printStackTrace();
    }
    FormBody body = new FormBody.Builder().add("sale_price", salePrice)
                              .add("sms_code", smsCode)
                              .add("password", encryptPass)
                              .add("token", token)
                              .add("v", versionName)
                              .build();
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/projects/" + projectId + "/exchange")
                                                .post(body)
                                                .build();
    // Blocks until the server replies, and a non-success status throws the same IOException as
    // every other call here.
    Response response = client.newCall(request).execute();
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Same flow as exchangeProject on debts/{id}/exchange: encrypt, build the same five fields, then
   * post through client.
   */
  public static String exchangeDebt(String debtId,
                                    String salePrice,
                                    String smsCode,
                                    String password) throws IOException {
    String encryptPass = "";
    try {
      // This literal is a separate copy of the key in exchangeProject, so the two have to be
      // changed together for both sale calls to encrypt with the same key.
      String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+"
              + "v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cx"
              + "ZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0"
              + "ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwK"
              + "BuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D0"
              + "8yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB";
      // As in exchangeProject, a failure here leaves encryptPass at its initial value and the post
      // still goes out.
      encryptPass = RsaUtils.encryptWithPublicKey(password, RsaUtils.parsePublicKey(publicKey));
    } catch (Exception e) {
      e.printStackTrace();
    }
    FormBody body = new FormBody.Builder().add("sale_price", salePrice)
                              .add("sms_code", smsCode)
                              .add("password", encryptPass)
                              .add("token", token)
                              .add("v", versionName)
                              .build();
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/debts/" + debtId + "/exchange")
                                                .post(body)
                                                .build();
    Response response = client.newCall(request).execute();
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Although it reads a value, this posts a form of token, v and amount to
   * debts/{id}/exchangeRate. amount stays a String, so "1000.00" is sent exactly as typed.
   */
  public static String fetchDebtExchangeRate(String debtId, String amount)
          throws IOException {
    FormBody body = new FormBody.Builder().add("token", token)
                              .add("v", versionName)
                              .add("amount", amount)
                              .build();
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/debts/" + debtId + "/exchangeRate")
                                                .post(body)
                                                .build();
    Response response = client.newCall(request).execute();
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Posts only salePrice, with token and v, to exchangeConfirm; no SMS code or password is sent on
   * this path.
   */
  public static String confirmDebtExchange(String debtId, String salePrice) throws IOException {
    FormBody body = new FormBody.Builder().add("token", token)
                              .add("v", versionName)
                              .add("sale_price", salePrice)
                              .build();
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/debts/" + debtId + "/exchangeConfirm")
                                                .post(body)
                                                .build();
    Response response = client.newCall(request).execute();
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * The one post here with no id: it goes to debts/verifyMessage with just token and v.
   */
  public static String sendVerifyMessage() throws IOException {
    FormBody body = new FormBody.Builder().add("token", token)
                              .add("v", versionName)
                              .build();
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/debts/verifyMessage")
                                                .post(body)
                                                .build();
    Response response = client.newCall(request).execute();
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * GET on projects/{id}/exchangeCancel; cancelProjectExchange below posts to the same path.
   */
  public static String fetchProjectExchangeCancel(String projectId) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/projects/" + projectId
                                   + "/exchangeCancel?v=" + versionName + "&token="
                                   + token).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * Debt counterpart of fetchProjectExchangeCancel, on debts/{id}/exchangeCancel.
   */
  public static String fetchDebtExchangeCancel(String debtId) throws IOException {
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/debts/" + debtId + "/exchangeCancel?v="
                                   + versionName + "&token=" + token).build();
    Response response = execute(request);
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * POST to projects/{id}/exchangeCancel with the usual two-field form; the path is split over two
   * concatenations but yields BASE_URL + "rest/my/invest/projects/" + projectId +
   * "/exchangeCancel".
   */
  public static String cancelProjectExchange(String projectId) throws IOException {
    FormBody body = new FormBody.Builder().add("token", token)
                              .add("v", versionName)
                              .build();
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/projects/" + projectId
                                                + "/exchangeCancel")
                                                .post(body)
                                                .build();
    Response response = client.newCall(request).execute();
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }

  /**
   * The last of the paired calls: the POST on debts/{id}/exchangeCancel with token and v.
   */
  public static String cancelDebtExchange(String debtId) throws IOException {
    FormBody body = new FormBody.Builder().add("token", token)
                              .add("v", versionName)
                              .build();
    Request request = new Request.Builder().url(BASE_URL + "rest/my/invest/debts/" + debtId + "/exchangeCancel")
                                                .post(body)
                                                .build();
    Response response = client.newCall(request).execute();
    if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
    return response.body().string();
  }
}
