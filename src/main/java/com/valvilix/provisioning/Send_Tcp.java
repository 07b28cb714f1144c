/*
 * Sends one request over TCP on its own thread and reads back one reply, where both are framed
 * with a two-byte big-endian length. The constructor picks one of three paths: balance requests,
 * provisioning requests whose exception type marks them for the proxy and DNS-resolver path
 * (isBsRequest), and the remaining provisioning requests. Each reply is read into message_received
 * and passed to IncomingInformation. When a provisioning attempt fails, a follow-up sender chosen
 * by the exception type takes over: Transport_Type, DnsResolverAPI or StartProv. Static flags on
 * Transport_Type and IncomingInformation are read and written here as state shared with other
 * threads.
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

public class Send_Tcp implements Runnable
{
	
	/**
	 * Request payload, sent after a two-byte length prefix, so its length must fit the send buffer
	 * minus two bytes: 8190 on the first two paths and 4094 on the proxy path. createRandomProv
	 * replaces it when re-encryption succeeds.
	 */
	byte[] info;
	String ip;
	int port;
	int send_len;
	
	/**
	 * isBalance is set for any request type other than PROV. isBsRequest is set only for PROV with
	 * one of the five listed exception types. Both stay false for PROV with any other type, such
	 * as DNS_EX or HARD_CODED_EX.
	 */
	boolean isBalance = false;
	boolean isBsRequest = false;
	
	int tcpTimeout;
	/**
	 * Reply buffer of 4096 bytes, reused by every attempt; a reply that announces more than this
	 * is rejected.
	 */
	byte[] message_received;
	long timeBalanceStart;
	long timeBalanceEnd;
    IncomingInformation incInfo;
	Socket clientSocket;
	InputStream input;
	int ctr;
	OutputStream outToServer;
	
	RequestType rqst;
	ExceptionType exp;
	Transport_Type type; 
	
	public Send_Tcp(byte[] b,String i,int p,RequestType r,ExceptionType e )
	{
	    ip=i;
	    port=p;
	    // Used as both the connect timeout and the read timeout, in milliseconds, except that the
	    // balance connect passes no timeout.
	    tcpTimeout=10000;
	    message_received= new byte[4096];
	    incInfo= new IncomingInformation();
	    ctr=1;
	    
	    rqst=r;
	    exp=e;
	    // Cloned, so later changes to the caller's array do not alter the request.
	    info=b.clone();
	    
	    if(r==RequestType.PROV){
			if((e==ExceptionType.PROV_PROXY_EX) || (e==ExceptionType.GOOGLE_DNS_EX) || (e==ExceptionType.NEW_DOMAIN_EX) || (e==ExceptionType.SAVED_DNS_EX)||(e==ExceptionType.NONE))
				isBsRequest=true;
			
		}
		else{
			isBalance = true;
		}
	}
	
	/**
	 * Static, so it is shared by every instance. It holds the proxy IPs already tried in the
	 * current round, and a second PROV_PROXY_EX request to one of them reports failure (message
	 * 14) instead of connecting. It is emptied after a successful proxy reply and whenever a
	 * request takes one of the other two paths.
	 */
	static HashSet<String> hash=new HashSet<String>();

	public void createRandomProv(){
		Log.d("ng","Error 1");
		// Starts from a copy of Information.infoWithoutChange, so the in-place encryption leaves
		// the source bytes untouched.
		byte[] msg = Arrays.copyOfRange(Information.infoWithoutChange, 0, Information.infoWithoutChange.length);
		
		Log.d("ng", "New Packet  " + msg[0] + " " + msg[1]);
		// The length handed to encrypt is read by twoByteToInt from offset 2 of the packet, and
		// encrypt returns the new packet length.
		int final_length=ContinuousEncryption.encrypt(msg,new PacketStructure().twoByteToInt(msg, 2));
		// If encrypt returned zero or less the previous info is kept.
		if(final_length<=0)
			Log.d("ng", "Encryption failed because of insufficient memory");
		else
			info=Arrays.copyOfRange(msg, 0, final_length);
		
		
	}
	
	/**
	 * Every socket this class uses comes from here, so a subclass can change the transport.
	 */
	protected Socket newSocket() throws IOException
	{
		return new Socket();
	}

	public void run() 
	{
		// Attempt counter for the proxy-path loop; this local, not the field, is the one that loop
		// advances.
		int ctr=1;
		long diffTime=0;
		// Balance requests always run. A provisioning request does nothing once
		// IncomingInformation.ignoreMoreReq is set, meaning another result was already accepted.
		if(rqst == RequestType.BALANCE || !IncomingInformation.ignoreMoreReq)
		{

			if(!isBsRequest)
			{
				if(Transport_Type.provInfo==null)
				{
					Transport_Type.showInit= true;			
				}
				try{
					if(!hash.isEmpty())
					hash.removeAll(hash);
				}catch(Exception e){}

			// Provisioning normally leaves after the first round by a break; it reaches another
			// round only if an exception occurs while Transport_Type.networkOff is set. Balance
			// uses all three rounds unless stopBalanceRequest or a permission error ends them, and
			// a slot restart extends them.
			for(int i=0;i<3;i++)
			{
				try
				{
					if(!isBalance){
					
						clientSocket=newSocket();
						
						Log.d("ng", "[TIMER-TCP] : HARDCODED");
						Runnable timeout = new Timer(clientSocket,this,BaseProxy.PROTO_TCP);
						new Thread(timeout).start();
						
						clientSocket.connect(new InetSocketAddress(InetAddress.getByName(ip), port),tcpTimeout);
						clientSocket.setSoTimeout(tcpTimeout);
						outToServer= clientSocket.getOutputStream();
						input= clientSocket.getInputStream();
					
						byte []temp = new byte[8192];	
					
						// Frame is a big-endian length then the payload. For example, a 300-byte
						// info gives temp[0]=1 and temp[1]=44, and 302 bytes are written.
						temp[0] = (byte)((info.length>>8) & (0xff));
						temp[1] = (byte)((info.length) & (0xff));
						System.arraycopy(info, 0, temp, 2, info.length);
					
						outToServer.write(temp, 0, info.length+2);
						outToServer.flush();
						
						Log.d("ng","Tcp msg sent to server successfull");
			
						int temp_buff;
						int pac_len;
						int pac_recv_len_tcp = 0;
						int recvLen;
						
						// Reply length comes from two single-byte reads, big-endian: bytes 0x01
						// and 0x00 give 256.
						temp_buff = input.read();
						if(temp_buff == -1)
						{
							// Fallback for this path: the packet is rebuilt. Then DNS_EX goes to
							// sendDnsRequest, HARD_CODED_EX goes to one of two provisioning
							// senders chosen by updateDetails, and other types send nothing; the
							// break ends the request. The same sequence follows each later failure
							// on this path.
							createRandomProv();
							if(exp==ExceptionType.DNS_EX){
								new Transport_Type().sendDnsRequest(info);
							}
							else if(exp==ExceptionType.HARD_CODED_EX)
							{
								if(Transport_Type.updateDetails){
									new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
								}
								else
									new Transport_Type().sendProvisioningRequest(info);
							}
							break;
						}
						else
							pac_len = (temp_buff & 0xff);
							
						temp_buff = input.read();
						if(temp_buff == -1)
						{
							createRandomProv();
							if(exp==ExceptionType.DNS_EX){
								new Transport_Type().sendDnsRequest(info);
							}
							else if(exp==ExceptionType.HARD_CODED_EX)
							{
								if(Transport_Type.updateDetails)
									new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
								else
									new Transport_Type().sendProvisioningRequest(info);
								
							}
							break;
						}
						else
							pac_len = (pac_len << 8) | (temp_buff & 0xff);
						
						// Replies longer than message_received are refused before reading, so the
						// read below can never write past the buffer.
						if(pac_len > message_received.length)
						{
							createRandomProv();
							if(exp==ExceptionType.DNS_EX){
								new Transport_Type().sendDnsRequest(info);
							}
							else if(exp==ExceptionType.HARD_CODED_EX)
							{
								if(Transport_Type.updateDetails)
									new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
								else
									new Transport_Type().sendProvisioningRequest(info);
							}
							break;
						}
						
						do
						{
							// A read may return fewer bytes than asked for, so reading continues
							// until pac_len bytes arrive or the stream ends. On an early end, the
							// bytes received so far are what gets processed.
							recvLen = input.read(message_received, pac_recv_len_tcp,pac_len - pac_recv_len_tcp);

							if (recvLen < 0){
								break;
							}
							else
								pac_recv_len_tcp += recvLen;
						}while (pac_recv_len_tcp < pac_len);
						
						Log.d("ng", "Packet Length received =  " + pac_recv_len_tcp);
						
						if (pac_recv_len_tcp < 0){
							createRandomProv();
							if(exp==ExceptionType.DNS_EX){
								new Transport_Type().sendDnsRequest(info);
							}
							else if(exp==ExceptionType.HARD_CODED_EX)
							{
								if(Transport_Type.updateDetails){
									new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
								}
								else
									new Transport_Type().sendProvisioningRequest(info);
							}
							break;
						}
						else{
							Transport_Type.showInit= false;
							
							// The reply is kept only if no other request has already won. provInfo
							// is set before processInformation runs, and false tells it the reply
							// came from this path, where the proxy path passes true.
							if(!IncomingInformation.ignoreMoreReq){
								Log.d("ng", "Tcp once success ");
								Transport_Type.provInfo=incInfo;
								incInfo.processInformation(message_received, pac_recv_len_tcp, false);
							}
						}
			
						if(clientSocket!=null){
							try{
								clientSocket.close();
							}catch(IOException e){
								Log.e("ng","Socket closing" +Log.getStackTraceString(e));
							}
						}
						break;
					}
					else{	// Balance request			
						
						// Stays 1 while the balance loop runs and is reset to 0 once the loop
						// finishes.
						Transport_Type.balanceThreadRunning=1;
						Log.d("ng", "Sending balance to address " + ip + " : " + port);
						
						// wait 2, 3, then 5 seconds between attempts, minus the previous round trip
						long time=0;
						if(i==0)
							time=2;
						else if(i==1)
							time=3;
						else
							time=5;
						
						// Worked example: after a 700 ms round trip, the second round waits 3000 -
						// 700 = 2300 ms. Math.abs keeps the sleep non-negative, so a 6000 ms round
						// trip before a 5 s wait gives 1000 ms.
						Thread.sleep(Math.abs((time*1000)-diffTime));
						
						if(IncomingInformation.stopBalanceRequest){
							break;
						}
						
						Log.d("ng", "[TIMER-TCP] : Balance");
						Runnable timeout = new Timer(clientSocket,this,BaseProxy.PROTO_TCP);
						new Thread(timeout).start();
						
						clientSocket = newSocket();
						// No connect timeout is given here; only reads are bounded by
						// setSoTimeout.
						clientSocket.connect(new InetSocketAddress(InetAddress.getByName(ip), port));
						clientSocket.setSoTimeout(tcpTimeout);
						outToServer= clientSocket.getOutputStream();
						input= clientSocket.getInputStream();
						timeBalanceStart = System.currentTimeMillis(); 
						
						byte []temp = new byte[8192];	
						
						temp[0] = (byte)((info.length>>8) & (0xff));
						temp[1] = (byte)((info.length) & (0xff));
						System.arraycopy(info, 0, temp, 2, info.length);
					
						outToServer.write(temp, 0, info.length+2);
						outToServer.flush();
						
						int pac_len;
						int pac_recv_len_tcp = 0;
						int recvLen;
						
						int temp_buff = input.read();

						// Balance has no fallback sender, so an empty, truncated or oversized
						// reply just moves on to the next round.
						if(temp_buff == -1)
						{
							continue;
						}
						else
							pac_len = (temp_buff & 0xff);
							
						temp_buff = input.read();
						
						if(temp_buff == -1)
						{
							continue;
						}
						else
							pac_len = (pac_len << 8) | (temp_buff & 0xff);
						
						if(pac_len > message_received.length)
						{
							continue;
						}
						
						do
						{
							recvLen = input.read(message_received, pac_recv_len_tcp,pac_len - pac_recv_len_tcp);

							if (recvLen < 0){
								break;
							}
							else
								pac_recv_len_tcp += recvLen;
						}while (pac_recv_len_tcp < pac_len);

						Log.d("ng", "Packet Length received =  " + pac_recv_len_tcp);
						
						if (pac_recv_len_tcp < 0)
						{
							continue;
						}
						else
						{
							// balSipFlag takes the raw reply. Otherwise BalProxyFlag first unwraps
							// it with BalanceProxy.getProxyPacket, and with neither flag set the
							// raw reply is used.
							if(IncomingInformation.balSipFlag)	
								incInfo.processBalanceInformation(message_received,pac_recv_len_tcp);
							else if(IncomingInformation.BalProxyFlag){
								
								byte[] recv_data=BalanceProxy.getProxyPacket(message_received,pac_recv_len_tcp);
								
								incInfo.processBalanceInformation(recv_data,recv_data.length);
							}
							else{
								incInfo.processBalanceInformation(message_received,pac_recv_len_tcp);
							}
								
						}
						Log.d("ng", "Index= " + i);
						timeBalanceEnd = System.currentTimeMillis(); 
						// Round trip is measured from just after connect to after processing, and
						// it shortens the next wait.
						diffTime = (timeBalanceEnd - timeBalanceStart);
						
						// A slot restart request resets the round counter; with the loop's i++ the
						// next round has index 0, so the wait is 2 seconds again.
						if(Transport_Type.balanceSlotRestart ==1){
							Transport_Type.balanceSlotRestart=0;
							diffTime=0;
							i=-1;
						}
						
						continue;
					}
				}
				catch(Exception e)
				{
                    
                    // Must be tested before the next branch, which calls contains on the message.
                    // Balance errors only close the socket and move to the next round.
                    // Provisioning with the network on clears provInfo, unless a result already
                    // won, and then falls back as above.
                    if(e.getMessage()==null) {

                         if(clientSocket!=null){
							try {
								clientSocket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
                    
						Log.e("ng","TESTING EXCEPTION now" +Log.getStackTraceString(e));
						if(!isBalance && !Transport_Type.networkOff){   // it is provisioning
							if(!IncomingInformation.ignoreMoreReq)
							Transport_Type.provInfo = null;

							createRandomProv();
							if(exp==ExceptionType.DNS_EX){
								new Transport_Type().sendDnsRequest(info);
							}
							else if(exp==ExceptionType.HARD_CODED_EX)
							{
								if(Transport_Type.updateDetails){
									new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
								}
								else
								  new Transport_Type().sendProvisioningRequest(info);
							}
							break;
					     }
					}
					else if(e.getMessage().contains("Permission denied") || e.getMessage().contains("EACCES"))
					{
						Transport_Type.networkOff=true;
						Transport_Type.networReasonSet="Permission Denied. Please check your permission settings";
						Message m=Message.obtain(MainActivity.handler_, 0);
						m.sendToTarget();
						break;					
					}
					else{
					
						Log.e("ng","TESTING EXCEPTION" +Log.getStackTraceString(e));
						if(clientSocket!=null){
							try {
								clientSocket.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						
						if(!isBalance && !Transport_Type.networkOff){   // it is provisioning
							if(!IncomingInformation.ignoreMoreReq)
							Transport_Type.provInfo = null;

							createRandomProv();
							if(exp==ExceptionType.DNS_EX){
								new Transport_Type().sendDnsRequest(info);
							}
							else if(exp==ExceptionType.HARD_CODED_EX)
							{
								if(Transport_Type.updateDetails){
									new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
								}
								else
								 new Transport_Type().sendProvisioningRequest(info);
							}
							break;
					     }
					}
				}

			}

			
			if(isBalance)
			{
				// Clears the running flag and any pending slot restart, so the next balance thread
				// starts from round 0.
				Transport_Type.balanceThreadRunning=0;

				if(Transport_Type.balanceSlotRestart ==1){
					Transport_Type.balanceSlotRestart=0;
				}
				
				if(clientSocket!=null){
					try {
						clientSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	
			else{	//ProvisioningProxy
			
	    	// Attempt count on the proxy path comes from the saved sigAttempt: a stored 0 becomes
	    	// 1 and anything above 2 becomes 2, so a stored 5 gives two attempts.
	    	int count=MainActivity.sharedpreferences.getInt(MainActivity.sigAttempt, 0);

	    	if(count==0)	// Default
	    		count=1;

			if(exp == ConfigurationConstants.ExceptionType.PROV_PROXY_EX)
			{
				// add returns false when the IP is already in the set, so this IP is not contacted
				// twice in one round.
				if(!hash.add(ip))
				{
					Message m1=Message.obtain(MainActivity.handler_, 14);
					m1.sendToTarget();
					return;
				}
			}
			Log.d("ng", "[PROV-PROXY]-TCP :: [" + ip + " : " + port + "]");

			if (count>2) {				
				count=2;				
			}
		
		while(ctr<=count){
			try
			{
					clientSocket=newSocket();
					Runnable timeout;
					// Only PROV_PROXY_EX starts a Timer on this path.
					if(exp==ExceptionType.PROV_PROXY_EX){
						Log.d("ng", "[TIMER-TCP] : Provisioning Proxy");
						timeout = new Timer(clientSocket,this,BaseProxy.PROTO_TCP);
						new Thread(timeout).start();
					}
					
					clientSocket.connect(new InetSocketAddress(InetAddress.getByName(ip), port),tcpTimeout);
					clientSocket.setSoTimeout(tcpTimeout);
					outToServer= clientSocket.getOutputStream();
					input= clientSocket.getInputStream();
				
					byte []temp = new byte[4096];	
				
					temp[0] = (byte)((info.length>>8) & (0xff));
					temp[1] = (byte)((info.length) & (0xff));
					System.arraycopy(info, 0, temp, 2, info.length);
				
					outToServer.write(temp, 0, info.length+2);
					outToServer.flush();
					
					Log.d("ng","Tcp msg sent to server successfull");
				
					int temp_buff, pac_len, pac_recv_len_tcp = 0, recvLen;
					
					temp_buff = input.read();
					if(temp_buff == -1)
					{
						// Reply errors are raised as IOException, so the catch counts the attempt,
						// closes the socket and clears provInfo.
						throw new IOException("End of stream");
					}
					else
						pac_len = (temp_buff & 0xff);
						
					temp_buff = input.read();
					if(temp_buff == -1)
					{
						Log.d("ng","Error 1");
						throw new IOException("End of stream");
					}
					else
						pac_len = (pac_len << 8) | (temp_buff & 0xff);
					
					if(pac_len > message_received.length)
					{
						throw new IOException("Reply longer than the buffer");
					}
					
					do
					{
						recvLen = input.read(message_received, pac_recv_len_tcp,pac_len - pac_recv_len_tcp);

						if (recvLen < 0){
							break;
						}
						else
							pac_recv_len_tcp += recvLen;
					}while (pac_recv_len_tcp < pac_len);

					
					Log.d("ng", "Packet Length received =  " + pac_recv_len_tcp);
					
					if (pac_recv_len_tcp < 0)
					{
						Log.d("ng","Error 1");
						ctr++; 
						continue;
					}
					else
					{
						if(!IncomingInformation.ignoreMoreReq){
							Log.d("ng", "tcp once success 2");
							Transport_Type.showInit= false;
							Transport_Type.provInfo=incInfo;
							incInfo.processInformation(message_received, pac_recv_len_tcp, true);
						}
					}
		
					if(clientSocket!=null){
						try{
							clientSocket.close();
						}catch(IOException e){
							Log.e("ng","Socket closing" +Log.getStackTraceString(e));
						}
					}

					// Cleared after a success, so these proxy IPs can be tried again in a later
					// round.
					if(!hash.isEmpty())
					hash.removeAll(hash);

					break;
				
			}
			catch(Exception e)
			{
				if(clientSocket!=null){
					try{
						clientSocket.close();
					}catch(IOException e1){
						Log.e("ng","Socket closing" +Log.getStackTraceString(e1));
					}
				}
				ctr++;
				if(!IncomingInformation.ignoreMoreReq)
				Transport_Type.provInfo = null;
				
			}
			
			// Reached only after a failed attempt, because success breaks out first. PROV_PROXY_EX
			// reports message 14 once its attempts are used up. The three DNS-related types hand
			// off after the first failure and stop. NONE just retries until ctr exceeds count.
			if(ctr>count && exp == ConfigurationConstants.ExceptionType.PROV_PROXY_EX)
				{
			
					Message m=Message.obtain(MainActivity.handler_, 14);
					m.sendToTarget();
				}
				else if(exp==ConfigurationConstants.ExceptionType.GOOGLE_DNS_EX)
				{
					DnsResolverAPI.sendFromApi(info,ip);
					break;
				}
				else if(exp==ExceptionType.NEW_DOMAIN_EX)
				{	
					DnsResolverAPI.sendFromNewDomain(info,ip);
					break;
				}
				else if(exp==ExceptionType.SAVED_DNS_EX)
				{
					StartProv.sendFromSavedDns(info, ip);
					break;
				}
		}
		if (count == 0 && exp == ConfigurationConstants.ExceptionType.PROV_PROXY_EX) {
						
					Message m=Message.obtain(MainActivity.handler_, 14);
					m.sendToTarget();
					return;
		}
		
		}
		}
	}
}
