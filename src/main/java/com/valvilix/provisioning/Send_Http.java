/*
 * Sends one byte packet to a server over a TCP socket framed as HTTP by HttpWrapUnwrap, and hands
 * the unwrapped reply to IncomingInformation. When encodingVal is 1, the packet is Base64-encoded
 * before wrapping and the reply is decoded after unwrapping. The constructor picks one of three
 * modes that run() follows: a provisioning retry loop, a single provisioning request, or balance
 * requests repeated on a 2s/3s/5s schedule. Static flags in Transport_Type and IncomingInformation
 * are read and written as state shared with other threads. On a failed provisioning send, the
 * exception type picks the next sender to try: a DNS request, a details-based or default
 * provisioning request, a resolver API or saved DNS.
 */
package com.valvilix.provisioning;

import android.os.Message;
import android.util.Log;

import com.valvilix.prodialer.BaseProxy;
import com.valvilix.prodialer.MainActivity;
import com.valvilix.prodialer.StartProv;
import com.valvilix.provisioning.ConfigurationConstants.ExceptionType;
import com.valvilix.provisioning.ConfigurationConstants.RequestType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.codec.binary.Base64;

public class Send_Http implements Runnable 
{
	public static final String HTTP_REQUEST_START_DELIMITER = "xxxxx";
	public static final String HTTP_REQUEST_HEADER = "GET /clientCGI HTTP/1.1\r\n";
	/**
	 * Bytes per line in printHexDump output.
	 */
	private static final int WIDTH = 20;
	/**
	 * A value of 1 makes every path Base64-encode the outgoing packet, except plain balance
	 * requests, and decode the reply; the value is also passed to each wrap and receive call.
	 */
	private int encodingVal = 0;
	boolean isBalance  = false;
	boolean isBsRequest = false;
	/**
	 * Static, so it is shared by every instance. It holds proxy IPs already in use by a
	 * provisioning-proxy request, so a second request to the same IP is refused. It is emptied
	 * when a single-shot or balance run starts and after a provisioning attempt that gets a reply.
	 */
	static HashSet <String> hash = new HashSet<String>();
	String ip;
	int port;
	byte[] info;
	byte[] message_received; 
	/**
	 * Times one balance round trip, measured from after the connect to the end of processing, so
	 * the next sleep can be shortened by that amount.
	 */
	long timeBalanceStart, timeBalanceEnd;


	IncomingInformation incInfo;
	ConfigurationConstants.RequestType rqst;
	ConfigurationConstants.ExceptionType exp;
	HttpWrapUnwrap httpWrapUnwrap;
	Transport_Type type;


	public int getEncodingVal() {
		return encodingVal;
	}

	public void setEncodingVal(int encodingVal) {
		this.encodingVal = encodingVal;
	}

	Socket clientSocket;
	int ctr;	
	int send_len;
	int tcpTimeout;
	InputStream input;
	OutputStream outToServer;


	public void createRandomProv()
	{	
		Log.d("ng", "Error 1");
		// Starts from a copy of the shared Information.infoWithoutChange, so the in-place
		// encryption never alters that source and each call gets a freshly encrypted packet.
		byte[] msg = Arrays.copyOfRange(Information.infoWithoutChange, 0, Information.infoWithoutChange.length);
		Log.d("ng", "New Packet  "+msg[0]+" "+msg[1]);
		// The length passed to the cipher is read from bytes 2 and 3 of the packet. The result is
		// then cut to the length the cipher returns; a failure keeps the previous info.
		int final_length = ContinuousEncryption.encrypt(msg, new PacketStructure().twoByteToInt(msg,2));
		if(final_length<=0)
			Log.d("ng", "Encryption failed because of insufficient memory");
		else
			info = Arrays.copyOfRange(msg, 0, final_length);

		return;
	}
	/**
	 * The packet is cloned, so later changes to the caller's array do not change what is sent.
	 * Only PROV requests with one of the five listed exception types take the retry loop. Other
	 * PROV requests, such as DNS_EX or HARD_CODED_EX, take the single-shot path, and any non-PROV
	 * request is a balance request.
	 */
	public Send_Http(byte[] info, String ip, int port, RequestType rqst, ExceptionType exp)
	{
		this.ip = ip;
		this.port = port;
		this.tcpTimeout = 10000;
		this.info = info.clone();
		this.message_received = new byte[4096];
		this.incInfo = new IncomingInformation();
		this.ctr = 1;
		this.rqst = rqst;
		this.exp = exp;
		this.httpWrapUnwrap = new HttpWrapUnwrap();

		if(rqst == RequestType.PROV)
		{
			if(exp == ExceptionType.PROV_PROXY_EX || exp == ExceptionType.GOOGLE_DNS_EX || exp == ExceptionType.NEW_DOMAIN_EX
					|| exp == ExceptionType.SAVED_DNS_EX || exp == ExceptionType.NONE)
			{
				isBsRequest = true;
			}
		}
		else
		{
			isBalance = true;
		}
	}
	
	/**
	 * Nothing is sent once IncomingInformation.ignoreMoreReq is set, unless this is a balance
	 * request.
	 */
	public void run() 
	{
		// This local, not the field, counts provisioning attempts from 1.
		int ctr = 1;
		int balanceIndex = 0; // index into the 2s/3s/5s balance sleep schedule
		long diffTime = 0l;   // to keep accuracy in sleep time 
		
		if(!IncomingInformation.ignoreMoreReq || this.rqst == RequestType.BALANCE)	

		{

			if (isBsRequest == false)
			{
				Log.d("ng","Inside dum http");
				if(Transport_Type.provInfo == null)
				{
					// With no result yet published, the UI is told to keep showing its initial
					// state. It is cleared once a reply arrives.
					Transport_Type.showInit = true;
				}

				try {
					// Clears the shared proxy-IP set, so a later provisioning-proxy request can
					// reuse any IP.
					if(!hash.isEmpty())
						hash.removeAll(hash);
				}
				catch (Exception e) {}
				

				// Up to three passes. The single-shot path leaves after its first success, and
				// after a failure unless the network is flagged off. A balance run does one
				// request per slot, and a failed slot moves on to the next one.
				for (; balanceIndex<3; balanceIndex++) 
				{	
					try
					{

						if(!isBalance)
						{
							clientSocket = new Socket();
							Log.d("ng", "[TIMER-HTTP] : HardCoded");
							// The Timer thread is given the socket and this instance before
							// connect is called. The connect waits at most tcpTimeout (10000 ms),
							// and setSoTimeout applies the same limit to each read.
							Runnable timeout = new Timer(this.clientSocket, this,BaseProxy.PROTO_HTTP);
							new Thread(timeout).start();
							clientSocket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), tcpTimeout);

							clientSocket.setSoTimeout(tcpTimeout);
							outToServer = clientSocket.getOutputStream();
							input = clientSocket.getInputStream();	
							byte []temp;
							
							if(encodingVal == 1)
							{
								Base64 base64 = new Base64();
								byte []infoEncoded = base64.encode(info);
								Log.d("ng", "Encoded Http Packet Length: "+infoEncoded.length);
								// The single-shot path always passes true as the fourth argument;
								// the retry loop alternates it.
								temp = httpWrapUnwrap.httpWrapClientSide(infoEncoded,infoEncoded.length, this.getEncodingVal(), true);
							}
							else
							{
								temp = httpWrapUnwrap.httpWrapClientSide(info, info.length, this.getEncodingVal(), true);

							}
							Log.d("ng", "length of http wrapper: "+temp.length);
							outToServer.write(temp, 0, temp.length);
							outToServer.flush();
							Log.d("ng", "Http msg sent to server successfull");
							
							byte[] recvMsg = httpWrapUnwrap.receiveHttpMsg(input, 0, this.getEncodingVal());
							
							if(recvMsg == null || recvMsg.length <=0)
								Log.d("ng", "Http msg -> no rcvMsg rcvd");
							
							/* Client Side unwrap */
							message_received = httpWrapUnwrap.httpUnwrapClientSide(recvMsg);	
							
							if(encodingVal == 1)
						    {
								Base64 base64 = new Base64();
								message_received =base64.decode(message_received);
						    }

							// A reply was received, so the UI no longer needs its initial state.
							Transport_Type.showInit=false;


							if(!IncomingInformation.ignoreMoreReq)
							{
								Log.d("ng", "Http once success"); 
								// provInfo is published before processing, and only while no other
								// request has already claimed the result.
								Transport_Type.provInfo = incInfo;
								incInfo.processInformation(message_received, message_received.length, false); 
							}
							if(clientSocket!=null)
							{
								try{
									clientSocket.close(); 
								} 
								catch (IOException e) {
									Log.e("ng", "Socket closing"+Log.getStackTraceString(e));
								}
							}
							// One successful exchange ends the single-shot path.
							break;

						}
						else
						{
							
							/* Mark the balance thread as running */
							Transport_Type.balanceThreadRunning = 1;

							long sleepTime =0l;
							if ( balanceIndex ==0 )
							{
								sleepTime = 2;
							}
							else if ( balanceIndex ==1 )
							{
								sleepTime = 3;
							}
							else
							{
								sleepTime = 5;
							}
							// The slot length is reduced by the previous round trip. For example,
							// slot 1 is 3 s; after a 400 ms exchange the thread sleeps 2600 ms. If
							// the exchange took 3500 ms, Math.abs makes it sleep 500 ms.
							Thread.sleep(Math.abs(1000*sleepTime - diffTime));
							// The stop flag is checked only after waking, so a stop request takes
							// effect at most one sleep later and before any connect.
							if(IncomingInformation.stopBalanceRequest == true)
								break;
							
							Log.d("ng","[TIMER-HTTP] : Balance");
							Runnable timeout = new Timer(this.clientSocket, this,BaseProxy.PROTO_HTTP);
							new Thread(timeout).start();
							
							// This constructor connects with no explicit connect timeout; only the
							// read timeout is set.
							clientSocket = new Socket(ip, port);
							clientSocket.setSoTimeout(tcpTimeout);
							outToServer = clientSocket.getOutputStream();
							input = clientSocket.getInputStream();
							

							timeBalanceStart = System.currentTimeMillis();
							byte []temp;
							// Only proxy and SIP balance requests are Base64 encoded. A plain
							// balance request is always sent raw, and its reply is never decoded.
							if ( IncomingInformation.BalProxyFlag == true || IncomingInformation.balSipFlag == true)
							{
								if(encodingVal == 1)
								{
									Base64 base64 = new Base64();
									byte []infoEncoded = base64.encode(info);
									Log.d("ng", "Encoded Http Packet Length: "+infoEncoded.length);
									temp = httpWrapUnwrap.httpWrapClientSide(infoEncoded,infoEncoded.length, this.getEncodingVal(), false);
								}
								else
								{
									temp = httpWrapUnwrap.httpWrapClientSide(info, info.length, this.getEncodingVal(), false);

								}	
							}
							else
							{
								temp = httpWrapUnwrap.httpWrapClientSide(info, info.length, this.getEncodingVal(), false);
							}

							Log.d("ng", "length of http wrapper: "+temp.length);
							Log.d("ng", "Balance HTTP Packet : "+Send_Http.printHexDump(temp, temp.length));
							outToServer.write(temp, 0, temp.length);
							outToServer.flush();
							Log.d("ng", "Http msg sent to server successfull");

							byte[] recvMsg;
							// Proxy and SIP balance replies are received in mode 1, and plain
							// balance replies in mode 0, the same as the single-shot path.
							if ( IncomingInformation.BalProxyFlag == true)
							{
								recvMsg = httpWrapUnwrap.receiveHttpMsg(input, 1, this.getEncodingVal());
							}
							else if ( IncomingInformation.balSipFlag == true)
							{
								recvMsg = httpWrapUnwrap.receiveHttpMsg(input, 1, this.getEncodingVal());
							}
							else
							{
								recvMsg = httpWrapUnwrap.receiveHttpMsg(input, 0, this.getEncodingVal());
							}

							if(recvMsg == null || recvMsg.length <=0)
								Log.d("ng", "Http msg -> no rcvMsg rcvd");

							/* Plain balance responses are not Base64 decoded */
							if ( IncomingInformation.BalProxyFlag == false && IncomingInformation.balSipFlag == false)
							{
								message_received = httpWrapUnwrap.httpUnwrapClientSide(recvMsg);
								System.out.println("Outside Balance proxy HTTP."+message_received.length);
								incInfo.processBalanceInformation(message_received,message_received.length);
							}
							else
							{
								message_received = httpWrapUnwrap.httpUnwrapClientSide(recvMsg);
								if(encodingVal == 1)
							    {
									Base64 base64 = new Base64();
									message_received =base64.decode(message_received);
							    }
								

								if ( IncomingInformation.balSipFlag == true)
								{
									incInfo.processBalanceInformation(message_received,message_received.length);
								}
								else
								{
									// A proxy balance reply is unpacked again by BalanceProxy
									// before processing; a SIP reply is processed as decoded.
									byte[] recv_data = BalanceProxy.getProxyPacket(message_received, message_received.length);
									System.out.println("Inside Balance proxy HTTP."+recv_data.length);
									incInfo.processBalanceInformation(recv_data,recv_data.length);
								}
							}
							
							
							Log.d("ng","Index= "+balanceIndex);
							timeBalanceEnd = System.currentTimeMillis();
							diffTime = timeBalanceEnd - timeBalanceStart;
							// Setting the index to -1 lets the loop increment bring it back to 0,
							// so the schedule restarts at the 2 s slot with no carried-over time.
							if(Transport_Type.balanceSlotRestart == 1)
							{

								Transport_Type.balanceSlotRestart = 0;
								balanceIndex = -1;
								diffTime=0l;
							}
						}
					} 
					catch (Exception e) 
					{
						// The null-message branch and the general branch below do the same work.
						// Only a permission error is handled differently, and it ends the loop for
						// balance and provisioning alike.
						if ( e.getMessage() == null)
						{
							if(clientSocket!=null)
							{
								try {
									clientSocket.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
							if(isBalance == false && Transport_Type.networkOff == false)
							{
								if(IncomingInformation.ignoreMoreReq == false)
								{
									Transport_Type.provInfo = null;
								}
								// Re-encrypts a fresh packet into info before handing it to the
								// fallback sender. DNS_EX goes to a DNS request; HARD_CODED_EX
								// goes to a request chosen by updateDetails. Any other type stops
								// here.
								createRandomProv();
								if(exp == ExceptionType.DNS_EX)
								{
									new Transport_Type().sendDnsRequest(this.info);
									break;
								}
								else if(exp == ExceptionType.HARD_CODED_EX)
								{
									if(Transport_Type.updateDetails == true)
									{
										new Transport_Type().sendProvisioningRequestFromDetailsElse(this.info);
										break;
									}
									else /* Fallback */
									{
										new Transport_Type().sendProvisioningRequest(this.info);
										break;
									}
								}
								break;

							}
						}
						else if ( e.getMessage().contains("Permission denied") || e.getMessage().contains("EACCES") )
						{
							Transport_Type.networkOff = true;
							Transport_Type.networReasonSet = "Permission Denied. Please check your permission settings";
							// Flags the network as off and posts what 0 to the main handler with
							// the reason text already set.
							Message.obtain(MainActivity.handler_, 0).sendToTarget();
							break;
						}
						else
						{
							if(clientSocket!=null)
							{
								try {
									clientSocket.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
							if(isBalance == false && Transport_Type.networkOff == false)
							{
								if(IncomingInformation.ignoreMoreReq == false)
								{
									Transport_Type.provInfo = null;
								}
								createRandomProv();
								if(exp == ExceptionType.DNS_EX)
								{
									new Transport_Type().sendDnsRequest(this.info);
									break;
								}
								else if(exp == ExceptionType.HARD_CODED_EX)
								{
									if(Transport_Type.updateDetails == true)
									{
										new Transport_Type().sendProvisioningRequestFromDetailsElse(this.info);
										break;
									}
									else /* Fallback */
									{
										new Transport_Type().sendProvisioningRequest(this.info);
										break;
									}
								}
								break;

							}
						}
					}
				}
				
				// Marks the balance thread stopped and clears any pending slot restart, so the
				// next balance run starts with clean flags.
				if(isBalance == true)
				{
					Transport_Type.balanceThreadRunning = 0;

					if(Transport_Type.balanceSlotRestart == 1)
						Transport_Type.balanceSlotRestart = 0;
					if(clientSocket!=null)
					{
						try {
							clientSocket.close();
						} 
						catch(IOException e){
							e.printStackTrace();
						}


					}
				}


				return;
			}
			else // Provisioning request
			{
				// Attempts are the stored count doubled and capped at 4: a stored 0 or 1 gives 2,
				// 2 gives 4, and 5 gives 10, which is capped to 4.
				int attempt = MainActivity.sharedpreferences.getInt(MainActivity.sigAttempt, 0);
				
				if(attempt == 0)
					attempt = 1;
				
				attempt *=2 ;
				// Only proxy requests register their IP; add returns false for an IP already in
				// the set, so the request is refused with handler message 14 before anything is
				// sent.
				if(exp==ExceptionType.PROV_PROXY_EX && hash.add(ip) == false)
				{
					Message m1 = Message.obtain(MainActivity.handler_, 14);
					m1.sendToTarget();
					return;

				}
				Log.d("ng","[PROV-PROXY]-HTTP :: ["+ip+" : "+port+"]");
				if(attempt >4) 
					attempt=4;
				while (ctr <= attempt) 
				{

					// Odd attempts wrap with false and even attempts with true, so attempts 1 to 4
					// go false, true, false, true. The counter moves only on an exception.
					int oddCheck = ctr%2;
					boolean isAllPackets = false;
					
					if(oddCheck==1)
						isAllPackets = false;
					else
						isAllPackets = true;
					
					try
					{
						clientSocket = new Socket();
						// Only provisioning-proxy requests start the Timer thread.
						if(exp==ExceptionType.PROV_PROXY_EX)
						{

							Log.d("ng","[TIMER-HTTP] : Provisioning Proxy");
							Runnable timeout = new Timer(this.clientSocket, this,BaseProxy.PROTO_HTTP);
							new Thread(timeout).start();
						}

						clientSocket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), tcpTimeout);
						clientSocket.setSoTimeout(tcpTimeout);
						outToServer = clientSocket.getOutputStream();
						input = clientSocket.getInputStream();
						byte []temp;
					
						if(this.getEncodingVal() == 1)
						{
							Base64 base64 = new Base64();
							byte []infoEncoded = base64.encode(info);
							Log.d("ng", "Encoded Http Packet Length: "+infoEncoded.length);
							temp = httpWrapUnwrap.httpWrapClientSide(infoEncoded,infoEncoded.length, this.getEncodingVal(),isAllPackets);
						}
						else
						{
							temp = httpWrapUnwrap.httpWrapClientSide(info, info.length, this.getEncodingVal(),isAllPackets);
						}

						Log.d("ng", "length of http wrapper: "+temp.length);
						outToServer.write(temp, 0, temp.length);
						outToServer.flush();
						Log.d("ng", "Http msg sent to server successfull");
						
						byte[] recvMsg = httpWrapUnwrap.receiveHttpMsg(input, 1, this.getEncodingVal());
						 
						if(recvMsg == null || recvMsg.length <=0)
						{
							Log.d("ng", "Http msg -> no rcvMsg rcvd");
							if(clientSocket!=null)
							{
								try{clientSocket.close();} 
								catch (IOException e) {
									Log.e("ng", "Socket closing"+Log.getStackTraceString(e));
								}
							}
							// An empty reply ends a proxy request at once with message 14. Other
							// exception types go on to unwrap the reply as received.
							if(exp==ExceptionType.PROV_PROXY_EX)
							{
								Message.obtain(MainActivity.handler_, 14).sendToTarget();
								return;
							}
						}

						/* Client Side unwrap */
						message_received = httpWrapUnwrap.httpUnwrapClientSide(recvMsg);
						
					
						if(encodingVal == 1)
					    {
							Base64 base64 = new Base64();
							message_received =base64.decode(message_received);
					    }
						

						if(!IncomingInformation.ignoreMoreReq)
						{
							Log.d("ng", "Http once success 2"); 
							Transport_Type.showInit=false;

							Transport_Type.provInfo = incInfo;
							// Unlike the single-shot path, this call passes true.
							incInfo.processInformation(message_received, message_received.length, true); 
						}
						if(clientSocket!=null)
						{
							try{ clientSocket.close();} 
							catch (IOException e) {
								Log.e("ng", "Socket closing"+Log.getStackTraceString(e));
							}
						}
					} 
					catch (Exception e) 
					{

						// Each exception uses up one attempt. A proxy request posts message 14
						// once attempts run out. GOOGLE_DNS_EX, NEW_DOMAIN_EX and SAVED_DNS_EX
						// hand off to their alternate sender after the second failure, even when
						// four attempts are allowed.
						if(clientSocket!=null)
						{
							try{clientSocket.close();} 
							catch (IOException e1) {}
						}

						ctr++;
						if(IncomingInformation.ignoreMoreReq == false)
						{
							Transport_Type.provInfo = null;
						}
						if(ctr > attempt && exp==ExceptionType.PROV_PROXY_EX)
						{
							Message m1 = Message.obtain(MainActivity.handler_, 14);
							m1.sendToTarget();
						}
						else if( exp==ExceptionType.GOOGLE_DNS_EX && ctr>2)
						{
							DnsResolverAPI.sendFromApi(this.info, ip);
							break;
						}
						else if( exp==ExceptionType.NEW_DOMAIN_EX && ctr>2)
						{
							DnsResolverAPI.sendFromNewDomain(this.info, ip);
							break;
						}
						else if( exp==ExceptionType.SAVED_DNS_EX && ctr>2)
						{
							StartProv.sendFromSavedDns(this.info, ip);
							break;
						}
						continue;
					}
					try{
						// After a reply was received, the shared IP set is emptied and the loop
						// ends.
						if(!hash.isEmpty())
							hash.removeAll(hash);
					}
					catch(Exception e){}
					break;
				}

				if(attempt==0 && exp==ExceptionType.PROV_PROXY_EX)
				{
					Message m1 = Message.obtain(MainActivity.handler_, 14);
					m1.sendToTarget();
				}

				return;
			}
		}
	}

	/**
	 * Formats len bytes as two-digit lowercase hex pairs, starting a new line before every WIDTH
	 * bytes. For example, 25 bytes give a newline, 20 pairs, another newline and 5 pairs, and a
	 * len of 0 gives an empty string. Any exception, such as len beyond the array or a null array,
	 * returns the fallback text, because s is only replaced once the loop finishes.
	 */
	public static String printHexDump(byte[] bytes,int len)
	{
		String s= "failed to print hexdump";
		try
		{

			StringBuilder sb = new StringBuilder();
			int i;
			for(i=0;i<len;i++)
			{
				if(i%WIDTH==0)
				{
					sb.append("\n");
				}
				// Masking keeps a negative byte within 00 to ff; for example, -1 prints as ff.
				sb.append(String.format("%02x ", bytes[i] & 0xFF));

			}
			s=sb.toString();
		}
		catch (Exception e) {

		}

		return s;

	}

}
