/*
 * Carries a target address, port, transport code and payload, and when run it dispatches on a
 * one-byte action code read from the info header. Provisioning and balance actions go through
 * sendPacket, which picks a sender class by transport code and starts it on a new thread. Every
 * other action only logs. The action code is static, so the most recently constructed proxy
 * decides what any later run() does. The payload is set only through setData, so call it before
 * run(); otherwise the sender receives null.
 */
package com.valvilix.prodialer;

import android.util.Log;

import com.valvilix.provisioning.ConfigurationConstants;
import com.valvilix.provisioning.Send_Http;
import com.valvilix.provisioning.Send_SSL;
import com.valvilix.provisioning.Send_Tcp;
import com.valvilix.provisioning.Send_Udp;

public class BaseProxy implements Runnable{

  /**
   * Transport codes matched in sendPacket. PROTO_PTLS has no case there, so it reaches the error
   * log like any unknown code.
   */
  public static final int PROTO_UDP = 1;
  public static final int PROTO_TCP = 2;
  public static final int PROTO_SSL = 3;
  public static final int PROTO_HTTP = 4;
  public static final int PROTO_HTTP64 = 5;
  public static final int PROTO_PTLS = 6;
  /**
   * Static, so constructing any proxy overwrites the action seen by every instance, including ones
   * not yet run.
   */
  private static byte action = 0;
  private byte protocol;
  private String baseIp;
  private int basePort;
  public static String ProxyIP ="";
  private byte[] data;
  private ConfigurationConstants.ExceptionType exp;
  String[] sniList = {"www.facebook.com","www.twitter.com","www.linkedin.com"};
  public static boolean HEADER_PACKET = true;
  
  
  /**
   * info must hold at least eight bytes, because its byte at index 7 becomes the shared action
   * code. The protocol int is cut to its low byte: 4 stays 4 (HTTP) and 260 also becomes 4, while
   * values from 128 to 255 turn negative and match no transport.
   */
  public BaseProxy(byte[] info, String ip, int port, int protocol,ConfigurationConstants.ExceptionType exp) {

    setBaseIp(ip);
    setBasePort(port);
    setProtocol((byte)(protocol & 0xff));
    setAction(info[7]);
    setExp(exp);
  }
  public String getBaseIp() {
    return baseIp;
  }

  public void setBaseIp(String baseIp) {
    this.baseIp = baseIp;
  }

  public int getBasePort() {
    return basePort;
  }

  public void setBasePort(int basePort) {
    this.basePort = basePort;
  }

  public byte getProtocol() {
    return protocol;
  }

  public void setProtocol(byte protocol) {
    this.protocol = protocol;
  }


  public static byte getAction() {
		return action;
	}

	public static void setAction(byte action) {
		BaseProxy.action = action;
	}

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public ConfigurationConstants.ExceptionType getExp() {
    return exp;
  }

  public void setExp(ConfigurationConstants.ExceptionType exp) {
    this.exp = exp;
  }

  
	public void run() {
	
		// Masked with 0xFF so codes above 127 log as 128 to 255 instead of as negatives.
		Log.d("ng","Action: " + String.valueOf(BaseProxy.getAction() & 0xFF));
		// Only the provisioning and balance proxy actions send anything; the other known codes and any
		// unknown code only log.
		switch (action) {
		case ConfigurationConstants.ACTION_NONE:{ 
			Log.d("ng","ACTION_NONE.");
			break;
			}
		case ConfigurationConstants.ACTION_ECHO_INSTANT:
			Log.d("ng","ACTION_ECHO_INSTANT.");
		break;
		
		case ConfigurationConstants.ACTION_DROP: 
			Log.d("ng","ACTION_DROP_PACKET");
		break;
		
		case ConfigurationConstants.ACTION_FORWARD: Log.d("ng","ACTION_FORWARD");
		break;
		
		case ConfigurationConstants.ACTION_ECHO_AFTER_TIME: Log.d("ng","Echo after time.");
		break;
		
		case ConfigurationConstants.ACTION_PROVISIONING_PROXY: 
			Log.d("ng","ACTION_PROVISIONING_PROXY.");
			ProxyIP = baseIp;
			sendPacket(false,true);
		break;
		
		case ConfigurationConstants.ACTION_BALANCE_PROXY:
			Log.d("ng","ACTION_BALANCE_PROXY.");
			sendPacket(true,false);
		break;
		
		default:
		break;
		}
	
	}

  /**
   * The request type is BALANCE when isBalance is true and PROV otherwise. Each call starts its
   * sender on a new thread and returns at once, without waiting for a reply or an error. An
   * unknown transport code sends nothing and only logs.
   */
  public void sendPacket(boolean isBalance,boolean isbsReqest){	
  	Runnable client;
  	ConfigurationConstants.RequestType rqst;
  	
  	Log.d("ab", "Protocol: "+String.valueOf(this.getProtocol()));
  	if(isBalance){
  		rqst=ConfigurationConstants.RequestType.BALANCE;
  	}
  	else{
  		rqst=ConfigurationConstants.RequestType.PROV;
  	}
  	
  	switch(this.protocol){
    //Creating instances of various protocol classes
    case PROTO_UDP:
      Log.i("ng","Transport type UDP");
      client = new Send_Udp(data, baseIp, basePort,rqst, exp);
      new Thread(client).start();
    	break;
    case PROTO_TCP:
      Log.i("ng","Transport type TCP");
      client = new Send_Tcp(data, baseIp, basePort,rqst, exp);
      new Thread(client).start(); 
      break;
    case PROTO_SSL:
      Log.i("ng","Transport type SSL");
      client = new Send_SSL(data, baseIp, basePort,rqst, exp);
      new Thread(client).start();
      break;
    case PROTO_HTTP:
      Log.i("ng","Transport type HTTP");
      // Both HTTP codes use the same sender and differ only in the encoding value, 0 here and 1
      // for HTTP64. The value is set before start() so it is in place when the thread begins.
      client = new Send_Http(data, baseIp, basePort, rqst, exp);
      ((Send_Http)client).setEncodingVal(0);
      new Thread(client).start();
      break;
    case PROTO_HTTP64:
      Log.i("ng","Transport type HTTP64");
      client = new Send_Http(data, baseIp, basePort, rqst, exp);
      ((Send_Http)client).setEncodingVal(1);
      new Thread(client).start();
      break;
    default:
      Log.e("ng","Transport Protocol Error.");
      break;
  	}
    
    
  }
}
