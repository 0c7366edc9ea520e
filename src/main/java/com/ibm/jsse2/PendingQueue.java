/*
 * Buffers outgoing handshake records and hands them out one at a time, in order, ahead of any new
 * handshake work. The queue holds ByteBuffer records and FINISHED status markers. `process`
 * advances the handshake and adds a FINISHED marker once it completes. `handle` copies out the
 * first queued record, or, if nothing is queued, passes the packet to the handshake processor.
 * After `close`, new work and `appendChecked` throw IOException, but queued records can still be
 * drained until `isFinished` reports true.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.net.ssl.SSLEngineResult;

final class PendingQueue
{
	/**
	 * Holds ByteBuffer records and HandshakeStatus.FINISHED markers in the order they were added;
	 * the synchronized methods lock this object while they use it.
	 */
	private LinkedList pending;

	private boolean closed = false;

	PendingQueue()
	{
		pending = new LinkedList();
	}

	/**
	 * Requires a non-empty queue headed by a ByteBuffer that fits in target. Example: with [rec1,
	 * rec2, FINISHED], the first call returns NEED_WRAP, and the second returns FINISHED and
	 * leaves the queue empty.
	 */
	private SSLEngineResult.HandshakeStatus drainInto( ByteBuffer target )
	{
		Object o = pending.removeFirst();
		if( !assertionsDisabled && !(o instanceof ByteBuffer) )
			throw new AssertionError();
		ByteBuffer record = (ByteBuffer)o;
		if( !assertionsDisabled && !(target.remaining() >= record.remaining()) )
			throw new AssertionError();
		target.put( record );
		if( hasPending() )
		{
			// A FINISHED marker right behind the record is consumed here, so the caller learns the
			// handshake ended exactly when its last record goes out.
			if( pending.getFirst() == SSLEngineResult.HandshakeStatus.FINISHED ) {
				pending.removeFirst();
				return SSLEngineResult.HandshakeStatus.FINISHED; // not NEED_WRAP!
			} else {
				return SSLEngineResult.HandshakeStatus.NEED_WRAP;
			}
		}
		else
			return null;
	}

	synchronized void process( HandshakeProcessor hs, CipherSpec cs, RecordCipher cipher )
		throws IOException
	{
		if( closed )
			throw new IOException( strings[3] );
		hs.advance( cs, cipher );
		if( hs.isFinished() )
			pending.addLast( SSLEngineResult.HandshakeStatus.FINISHED );
	}

	/**
	 * Prints the bytes of the last packet: from position minus packetLength up to position. For
	 * example, position 120 and length 40 print bytes 80 to 119.
	 */
	private void dumpPacket( PacketBuffer buf, boolean drain )
	{
		try
		{
			HexDumpEncoder enc = new HexDumpEncoder();
			// A duplicate lets the window be moved without changing the real buffer's position or
			// limit.
			ByteBuffer p = buf.buffer.duplicate();
			int offset = p.position();
			p.position( offset - buf.packetLength() );
			p.limit( offset );
			System.out.println( strings[6] + (drain? "" : strings[5]) + strings[4]
				+ p.remaining() );
			enc.encodeBuffer( p, System.out );
		}
		catch( IOException x ) {}
	}

	/**
	 * Returns the status from drainInto when a queued record was sent, and null when the packet
	 * went to the handshake processor instead.
	 */
	synchronized SSLEngineResult.HandshakeStatus handle( HandshakeProcessor hs, PacketBuffer pb, CipherSpec cs, RecordCipher cipher )
		throws IOException
	{
		SSLEngineResult.HandshakeStatus status;
		// pending messages take priority
		if ( hasPending() ) {
			status = drainInto( pb.buffer );
			if( debug != null && Debug.isOn( strings[1] ) )
				dumpPacket( pb, true );
		} else { // do handshaking only if nothing is pending.
			status = null;
			if( closed )
				throw new IOException( strings[0] );
			hs.processPacket( pb, cs, cipher );
			if( debug != null && Debug.isOn( strings[1] ) )
				dumpPacket( pb, false );
		}
		return status;
	}

	/**
	 * Unlike appendChecked, this neither checks the closed flag nor takes the lock.
	 */
	void append( ByteBuffer data )
	{
		pending.addLast( data );
	}

	synchronized void appendChecked( ByteBuffer data ) throws IOException
	{
		if( closed ) 
			throw new IOException( strings[2] );
		pending.addLast( data );
	}

	private boolean hasPending()
	{
		return pending.size() != 0;
	}

	synchronized boolean isPending()
	{
		return hasPending();
	}

	/**
	 * True only once close has been called and every queued entry has been drained.
	 */
	synchronized boolean isFinished()
	{
		return closed && !hasPending();
	}

	// still may be pending 
	synchronized void close()
	{
		closed = true;
	}


	/**
	 * Message and debug texts, filled in order by createStrings in the static block below; indexes
	 * 0 to 6 are used above.
	 */
	private static final String[] strings = new String[7];
	static
	{
		createStrings();
	}

	private static final boolean assertionsDisabled =
	!PendingQueue.class.desiredAssertionStatus();

	private static final Debug debug =
Debug.getInstance(decodeString(decodeChars("")));

	// Decoding helpers for the obfuscated string table.
	private static char[] decodeChars(String s)
	{
	    char[] c = s.toCharArray();
	    int length;
	    do
	    {
	        length = c.length;
	        if(length != 1)
	            return c;
	    }
	    while(length == 0);
	    c[0] ^= '1';
	    return c;
	}

	/**
	 * XORs each char in place with a key that repeats every five positions, then interns the
	 * result.
	 */
	private static String decodeString(char ac[])
	{
	    int i = 0;
	    while(i < ac.length)
	    {
	        char c;
	        switch(i % 5)
	        {
	        case 0:
	            c = 'w';
	            break;

	        case 1:
	            c = 'w';
	            break;

	        case 2:
	            c = 's';
	            break;

	        case 3:
	            c = '\005';
	            break;

	        default:
	            c = '1';
	            break;
	        }
	        ac[i] ^= c;
	        i++;
	    }

	    return (new String(ac)).intern();
	}
	private static void createStrings()
	{
		String s;
		int j = 0;
		String as[] = strings;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
		s = "";
		as[j] = decodeString(decodeChars(s));
		j++;
	}

}
