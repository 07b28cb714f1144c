/*
 * Scrambles a byte buffer in place and reverses it. Encrypt picks a random key region inside the
 * data and random padding, then XORs every other data byte with the cycling key bytes. It appends
 * three trailer bytes (key start, key length, padding) and XORs the whole result with its total
 * length. Decrypt undoes the length XOR, reads the trailer and repeats the key XOR. Decrypt must
 * receive exactly the length encrypt returned, otherwise the first XOR and the trailer positions
 * are wrong.
 */
package com.valvilix.provisioning;

import android.util.Log;

public class ContinuousEncryption {
	    /**
	     * Returns smallerNum plus (random*100) mod the gap, so the result stays below largerNum
	     * and at most smallerNum+99. For example, (4,10) with random 0.573 gives 57.3 mod 6 = 3,
	     * so 7. When smallerNum >= largerNum it returns smallerNum.
	     */
	    public static int getRandomNum(int smallerNum, int largerNum)
	    {
	        int randomNum = smallerNum;
	        if(smallerNum<largerNum)
	        	randomNum += ((int)((Math.random()*100)%(largerNum-smallerNum)));
	        return randomNum;
	    }
	public static int encrypt(byte []buffer,int length)
	   {
		byte length_of_key;
		byte temprory_start_index;
		int temprory_key_start_index;
		int present_key_index;
		byte padding;
		     
		// Rejects a null buffer or a length outside 1 to buffer.length-4, which keeps room for the
		// three trailer bytes.
		if ((  buffer == null) || (length>=(buffer.length-3))||(length <=0))
		   {
			return -1;
		   }
	      
	      /* compute padding length */
	      int temprory = length>>2;
	      
	      
	      // Padding is 10 plus a random amount below length/4, or below 100 for long inputs. For
	      // lengths under 4 the modulo by zero gives NaN, which casts to 0, so padding is 10.
	      if(temprory<100)
	      {
	    	  temprory = (int)((Math.random()*1000)%(temprory));
	    	  padding = (byte)(temprory + 10);
	      }
	      else
	      {
	    	    temprory = (int)((Math.random()*100)%(100));
	    	    padding = (byte)(temprory + 10);
	      }
	      
	      /* update length if buffer does not have enough space*/
	        if(buffer.length<(length+3+padding))
	      	   padding = (byte)(buffer.length-(length+3));
	          // If the padding does not fit, the previous line shrinks it to the spare room, which
	          // is at least 1 here. The padding bytes keep whatever the buffer held. For example,
	          // length 40 in a 64-byte buffer with padding 16 gives length 56, with the padding
	          // stored at index 58.
	          length +=padding;
	          
	          /* update padding value */
	          buffer[length + 2] = padding;
	          
	      /* temporary_start_index*/
		     temprory_start_index = (byte) ((getRandomNum((length/2)/2, length/2))&0x7f);
		     
		     /* length_of_key*/
		     length_of_key = (byte) ((getRandomNum(4, (length/2)/2))&0x7f);
		      
		     
		     if(length_of_key==0)
		     	length_of_key++;
		         
		      // The 0x7f mask above keeps the start index positive in a signed byte, so long
		      // inputs wrap; for example, 200 becomes 72.
		      temprory_key_start_index  = temprory_start_index ;
		      present_key_index         = 0;
		    
		     int index;
		     for(index=0;index<(length);index ++)
		     {
		         // Key bytes are skipped, not encrypted. With start 20 and key length 9, index
		         // jumps to 28 and the loop's ++ resumes at 29, so bytes 20 to 28 stay usable by
		         // decrypt.
		         if(index==temprory_key_start_index)
		         {
		             index += (length_of_key-1);
		             continue;
		         }
		         /* encryption */
		         buffer[index] = (byte)(buffer[index]^buffer[temprory_key_start_index+present_key_index]);
		         
		       present_key_index = (present_key_index + 1)%length_of_key;   
		     }
		     /* add delimiters */
		     buffer[length] = temprory_start_index;
		     buffer[length + 1] = length_of_key;     
		            
		     /* footer changes*/
		     length += 3;
		     // Continuing the example, length becomes 59 and every byte, trailer included, is
		     // XORed with 59.
		     for(index=0;index<length;index ++)
		     {
		     /* footer encryption */
		     	buffer[index] = (byte)(length^buffer[index]);
		     }
		     
		     return	length;
		   }
	    
	    
	    
	    /* continuous encryption for decryption */
	    public static int decrypt(byte []buffer,int length)
	    {
	         // Works in place and zeroes the three trailer bytes after reading them. The return
	         // value is the data length before padding.
	         if ((buffer == null) || (length<3) || (length>buffer.length))
	         {
	             return -1;
	         }
	         /* hold length and decrypt footer */
	         
	        
	         int present_length_in_reverse = length;
	         int index;
	         for(index=0;index<length;index ++)
	         {
	        	 buffer[index] = (byte)(buffer[index]^length);
	         }
	        Log.d("ng", "Decryption with length -"+(length));
	        
	        length -= 3;
	        /* extract padding */
	        int  padding         =  (0x000000FF&buffer[present_length_in_reverse-1]);
	        buffer[present_length_in_reverse-1] =       (byte) 0;
	        /* extract temporary_key_start_index*/
	        int  temporary_key_start_index =   (0x000000FF&buffer[present_length_in_reverse-3]);
	        buffer[present_length_in_reverse-3] =       (byte) 0;
	        /* extract length_of_key */
	        int  length_of_key  = (0x000000FF&buffer[present_length_in_reverse-2]);
	        buffer[present_length_in_reverse-2] =       (byte) 0;
	        
	        int present_key_index = 0;
	        
	        // Rejects trailers that encrypt cannot produce: a zero key length, padding larger than
	        // the data, or a key region past the end. In the example, 9, 16 <= 56 and 29 <= 59 all
	        // pass, and the length ends at 40.
	        if ((length_of_key == 0) || (padding > length)
	        		|| (temporary_key_start_index + length_of_key > present_length_in_reverse))
	        {
	            return -1;
	        }
	         
	        if (padding>0)
	        {
	            length -= padding ;
	        }
	        
	        for(index=0;index<length;index++)
	        {
	            /* decryption */
	            if(index==temporary_key_start_index)
	            {
	                index += (length_of_key-1);
	                continue;
	            }
	            buffer[index] = (byte)(buffer[index]^buffer[temporary_key_start_index+present_key_index]);
	            present_key_index = (present_key_index + 1)%length_of_key;
	            
	        }Log.d("ng", "Decryption with key -"+(length));
	        return length;
	    }
}
