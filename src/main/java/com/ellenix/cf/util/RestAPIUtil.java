package com.ellenix.cf.util;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.http.HttpMethod;

/**
 * @desc HttpClient 를 이용한 GET, POST, PUT, DELETE 방식의 Rest API 처리 유틸 클래스
 */
public class RestAPIUtil {		
  
  public static final String RCS_ID = "$Id: RestAPIUtil.java,v 1.2 2017/09/08 01:28:38 cvsuser Exp $";
	
  /**
   * @param url
   * @return
   * @throws ClientProtocolException
   * @throws IOException
   */
  public static String scrape(String url) throws ClientProtocolException, IOException
  {    
    return scrape(url, HttpMethod.GET, null, null, null, null);
  }
	
  /**
   * @param url
   * @param httpMethod
   * @return
   * @throws ClientProtocolException
   * @throws IOException
   */
  public static String scrape(String url, HttpMethod httpMethod) throws ClientProtocolException, IOException
  {
    return scrape(url, httpMethod, null, null, null, null);
  }
  
  /**
   * @param url
   * @param httpMethod
   * @param timeOutSecond
   * @param paramObj (List or HashMap)
   * @return
   * @throws ClientProtocolException
   * @throws IOException
   */
  public static String scrape(String url, HttpMethod httpMethod, Integer timeOutSecond, Object paramObj) throws ClientProtocolException, IOException
  {
    return scrape(url, httpMethod, timeOutSecond, paramObj, null, null);
  }
	
  /**
   * @param url
   * @param username
   * @param password
   * @return
   * @throws ClientProtocolException
   * @throws IOException
   */
  public static String scrape(String url, String username, String password) throws ClientProtocolException, IOException
  {
    return scrape(url, HttpMethod.GET, null, null, username, password);
  }

  /**
   * @param url
   * @param httpMethod
   * @param timeOutSecond
   * @param paramObj (List or HashMap)
   * @param username
   * @param password (encrypted)
   * @return
   * @throws ClientProtocolException
   * @throws IOException
   */
  public static String scrape(String url, HttpMethod httpMethod, Integer timeOutSecond, Object paramObj, String username, String password) throws ClientProtocolException, IOException
  {
    //httpMethod other than POST, PUT, DELETE is sent as GET.
    
    URI uri = URI.create(url);
    
    // A URL with no explicit port gives -1 here, which HttpClient treats as the scheme's default
    // port.
    HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
    
    CloseableHttpClient httpClient = null;
    HttpClientContext localContext = HttpClientContext.create();
    
    // Basic auth is set up only when both username and password are given; otherwise a default
    // client is used with no credentials.
    if(username != null && password != null) {
      
      // The password is expected in encrypted form and is decrypted before use.
      httpClient = setCredential(httpMethod, uri, username, password, host, localContext, httpClient);
    }
    else {
      
      httpClient = HttpClients.createDefault(); 
    }
    
    
    try {
      return call(uri, httpMethod, paramObj, timeOutSecond, host, httpClient, localContext);
    } finally {
      httpClient.close();
    }
    
  }

  /**
   * @param httpMethod
   * @param uri
   * @param username
   * @param password
   * @param host
   * @param localContext
   * @param httpClient
   * @return
   */
  private static CloseableHttpClient setCredential(HttpMethod httpMethod, URI uri, String username, String password,
      HttpHost host, HttpClientContext localContext, CloseableHttpClient httpClient) {
    CredentialsProvider credsProvider = new BasicCredentialsProvider();
    
    Crypt crypt = new Crypt();
    credsProvider.setCredentials(
        new AuthScope(uri.getHost(), uri.getPort()), 
        new UsernamePasswordCredentials(username, crypt.decrypt(password)));

    AuthCache authCache = new BasicAuthCache();
    BasicScheme basicAuth = new BasicScheme();
    // Putting BasicScheme in the auth cache for the host makes the client send credentials on the
    // first request instead of waiting for a 401 challenge.
    authCache.put(host, basicAuth);

    localContext.setAuthCache(authCache);

    httpClient = HttpClients.custom()
        .setDefaultCredentialsProvider(credsProvider)
        .build();
    return httpClient;
  }

  /**
   * @param uri
   * @param httpMethod
   * @param paramObj
   * @param timeOutSecond
   * @param host
   * @param httpClient
   * @param localContext
   * @return
   * @throws ClientProtocolException
   * @throws IOException
   */
  private static String call(URI uri, HttpMethod httpMethod, Object paramObj, Integer timeOutSecond, HttpHost host,
      CloseableHttpClient httpClient, HttpClientContext localContext) throws ClientProtocolException, IOException {
    //set request method
    HttpRequestBase httpRequest = null;
    if(httpMethod == HttpMethod.POST) {
      
      httpRequest = new HttpPost(uri);
      
      if(paramObj != null) {
        
        // Only HashMap and List are serialised; any other paramObj type sends no body but still
        // declares JSON.
        if (paramObj instanceof HashMap) {
          ((HttpPost)httpRequest).setEntity(new StringEntity(JSONUtil.listToJson((HashMap)paramObj), "UTF-8"));  
        }
        else if (paramObj instanceof List) {
          ((HttpPost)httpRequest).setEntity(new StringEntity(JSONUtil.listToJson((List)paramObj), "UTF-8"));  
        }
      }
      
      httpRequest.setHeader("Content-Type", "application/json");
    }	
    else if (httpMethod == HttpMethod.PUT) {
      
      httpRequest = new HttpPut(uri);
      
      if(paramObj != null) {
        
        if (paramObj instanceof HashMap) {
          ((HttpPut)httpRequest).setEntity(new StringEntity(JSONUtil.listToJson((HashMap)paramObj), "UTF-8"));  
        }
        else if (paramObj instanceof List) {
          ((HttpPut)httpRequest).setEntity(new StringEntity(JSONUtil.listToJson((List)paramObj), "UTF-8"));  
        }
      }
      
      httpRequest.setHeader("Content-Type", "application/json");
    }
    else if (httpMethod == HttpMethod.DELETE) {
      
      // DELETE and GET never send paramObj.
      httpRequest = new HttpDelete(uri);
    }
    else { //default
      
      httpRequest = new HttpGet(uri);
    }
    
    //set timeout
    if(timeOutSecond != null)
    {
      
      // One value in seconds is used for socket, connect and pool-lease timeouts, e.g. 30 gives
      // 30000 ms each. Without it the client defaults apply.
      RequestConfig reqConfig = RequestConfig.custom()
        .setSocketTimeout(timeOutSecond * 1000)
        .setConnectTimeout(timeOutSecond * 1000)
        .setConnectionRequestTimeout(timeOutSecond * 1000)
        .build();
      
      httpRequest.setConfig(reqConfig);
    }
    
    // The response is closed after reading, and the body is returned whatever the
    // HTTP status.
    CloseableHttpResponse response = httpClient.execute(host, (HttpRequest)httpRequest, localContext);
    
    try {
      return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
    } finally {
      response.close();
    }
  }
	
}
