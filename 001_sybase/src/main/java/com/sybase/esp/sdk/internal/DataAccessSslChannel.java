/*
 * Carries the data transport over a SocketChannel, with TLS done by an SSLEngine instead of an
 * SSLSocket. open connects, sends the same version marker and REQUEST_SSL_MODE exchange in clear,
 * then runs doHandshake and sets m_secure. After that, sslWrite wraps outgoing bytes into
 * m_outNetDataBuffer, and sslRead unwraps m_inNetDataBuffer into m_inAppDataBuffer, from which
 * callers' buffers are filled. The public reads and writes loop on these two until the buffer is
 * full or drained, and end of stream becomes IOException. The three engine buffers are state
 * shared by every read and write of the instance.
 */
package com.sybase.esp.sdk.internal;

import com.sybase.esp.sdk.exception.ProjectErrorException;
import com.sybase.esp.sdk.impl.DataBufferHelperV2;
import com.sybase.esp.sdk.impl.GatewayBlockOpcode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

public class DataAccessSslChannel extends DataAccess {
    
    /**
     * Will be used to provide encrypted data to send to peer
     */
    ByteBuffer m_outNetDataBuffer; 
    
    /**
     * Will be used to provide encrypted data from peer
     */
    ByteBuffer m_inNetDataBuffer;
    
    /**
     * Java SSL engine
     */
    SSLEngine m_engine;
    
    /**
     * SSL context
     */
    SSLContext m_context;

    /**
     * Decrypted data from peer not yet read; after the handshake all data goes through m_engine
     */
    ByteBuffer m_inAppDataBuffer;
    /**
     * This stays false until doHandshake returns in open. While false, sslRead and sslWrite pass
     * bytes straight to the channel.
     */
    boolean m_secure;

   
    DataAccessSslChannel(String host, int port, ByteOrder order, boolean clientVersion1)
            throws NoSuchAlgorithmException, KeyManagementException {

        m_host = host;
        m_port = port;
        m_order = order;
        m_version1 = clientVersion1;
        m_syncWithServer = false;

        m_context = SSLContext.getInstance("TLS");
        // Null arguments make init use the default key managers, trust managers and random source.
        m_context.init(null, null, null);
        m_engine = m_context.createSSLEngine();
        m_engine.setUseClientMode(true);
        m_inNetDataBuffer = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize());
        m_outNetDataBuffer = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize());            
        m_inAppDataBuffer = ByteBuffer.allocate(m_engine.getSession().getApplicationBufferSize());
        // Flipping the empty buffer sets its limit to 0, so it starts with nothing to read and the
        // first sslRead unwraps.
        m_inAppDataBuffer.flip();
    }
   
    /**
     * This drives the engine by its handshake status: delegated tasks run inline, peer records are
     * read and unwrapped, and the engine's own records are wrapped and sent. It stops on FINISHED
     * or NOT_HANDSHAKING. It runs before m_secure is set, since it uses m_channel and socketWrite
     * directly.
     */
    void doHandshake() throws IOException {
        
        SSLEngineResult result;

        int appBufferMax = m_engine.getSession().getApplicationBufferSize();
        ByteBuffer myNetData = ByteBuffer.allocate(appBufferMax);
        ByteBuffer peerNetData = ByteBuffer.allocate(appBufferMax);
        ByteBuffer allEmpty = ByteBuffer.allocate(0);

        m_engine.beginHandshake();
        boolean hsfinished = true;
        while (hsfinished) {
                
          SSLEngineResult.HandshakeStatus hs = m_engine.getHandshakeStatus();
          switch (hs) {
      
                  case FINISHED:
                        hsfinished = false;
                        break;
                  case NEED_TASK:
                        Runnable task;
                        while ((task = m_engine.getDelegatedTask()) != null)
                                task.run();
                        break;
                  case NEED_UNWRAP:
                        // records already read are unwrapped first; the socket is read only when they run short
                        m_inNetDataBuffer.flip();
                        result = m_engine.unwrap(m_inNetDataBuffer, myNetData);
                        // Compacting keeps any partial or extra record for the next unwrap and
                        // returns the buffer to fill mode. The socket is read only on underflow,
                        // and end of stream aborts with IOException.
                        m_inNetDataBuffer.compact();
                        if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW && m_channel.read(m_inNetDataBuffer) == -1)
                                throw new IOException("Connection closed by peer");
                        break;
                  case NEED_WRAP:
                        m_outNetDataBuffer.clear();
                        // Wrapping an empty source yields handshake records only; they are sent
                        // only on status OK.
                        result = m_engine.wrap(allEmpty, m_outNetDataBuffer);
                        switch (result.getStatus()) {
                                  case OK:
                                        m_outNetDataBuffer.flip();
                                        socketWrite(m_outNetDataBuffer);
                                        break;
                        }
                        break;
                  case NOT_HANDSHAKING:
                        hsfinished = false;
                        break;
          }
    	}
	}

    @Override
	public void open(boolean blocking) throws IOException {
        m_channel = SocketChannel.open();
    	m_channel.socket().setTcpNoDelay(true);
        m_channel.socket().setSoLinger(false, 0);		
        m_channel.connect(new InetSocketAddress(m_host, m_port));
        m_channel.configureBlocking(blocking);
        
    	if (!m_version1) {
			buffer_1.order(ByteOrder.BIG_ENDIAN);
			buffer_4.order(ByteOrder.BIG_ENDIAN);
			buffer_8.order(ByteOrder.BIG_ENDIAN);
			buffer_4.putInt(-1);
			buffer_4.flip();
            // This goes through write and sslWrite, which pass the four bytes to the channel in
            // clear because m_secure is still false.
            write(buffer_4);           
    	}
    	else {
            buffer_1.order(m_order);
            buffer_4.order(m_order);
            buffer_8.order(m_order);
    	}
    	
        ByteBuffer buf = DataBufferHelperV2.createCommandBuffer();
        DataBufferHelperV2.setOperation(buf, GatewayBlockOpcode.REQUEST_SSL_MODE);
        DataBufferHelperV2.closeBuffer(buf);
        m_channel.write(buf);
        
        // The reply is still read in clear; readWhole leaves it flipped in buffer_8 for
        // getOperationEnum.
        readWhole(buffer_8);

        GatewayBlockOpcode opcode = DataBufferHelperV2.getOperationEnum(buffer_8);
        if (opcode != GatewayBlockOpcode.EXP_SUCCESS) {
            throw new IOException("Server rejected SSL request");
        }

		doHandshake();
		// Set only after the handshake, so every later read and write is encrypted.
		m_secure = true;
	}
   
    @Override
	public void sendCommand(ByteBuffer buf) throws IOException {
        assert(m_channel != null);
        assert(buf != null);
        
		// Each sslWrite wraps at most one record's worth, so it repeats until buf is drained. The
		// reply code and info are then decrypted like any other input.
		sslWrite(buf);
		while (buf.hasRemaining()) {
			sslWrite(buf);
		}

		int code = readByte();
		long info = readLong();
		if (code != 0) {
			throw new ProjectErrorException(code, info);
		}
	}
        
    @Override
    public void publishData(ByteBuffer buf) throws IOException {
        assert(m_channel != null);
        assert(buf != null);
        
		sslWrite(buf);
		while (buf.hasRemaining()) {
			sslWrite(buf);
		}
        
		if (m_syncWithServer) {
	        int code = readByte();
	        long info = readLong();
	        if (code != 0) {
	            throw new ProjectErrorException(code, info);
	        }
	    }
    }
      
    @Override
    public int readByte() throws IOException {
        assert(m_channel != null);
        
        buffer_1.clear();
        int status = sslRead(buffer_1);
        while (status != -1 && buffer_1.hasRemaining()) {
        	status = sslRead(buffer_1);
        }
        if (status == -1) {
    		throw new IOException("Connection closed by peer");
    	}
    	return 0xFF & buffer_1.get(0);
    }

    @Override
	public short readShort() throws IOException {
        assert(m_channel != null);
        
		buffer_4.clear();
		// Limit 2 reads only a short's two bytes, decoded in buffer_4's order: big-endian for V2,
		// m_order for V1.
		buffer_4.limit(2);
    	int status = sslRead(buffer_4);
        while (status != -1 && buffer_4.hasRemaining()) {
        	status =  sslRead(buffer_4);
        }
        if (status == -1) {
    		throw new IOException("Connection closed by peer");
    	}
    	return buffer_4.getShort(0);
	}
    
    @Override
	public int readInt() throws IOException {
        assert(m_channel != null);
        
		buffer_4.clear();
		int status =  sslRead(buffer_4);
        while (status != -1 && buffer_4.hasRemaining()) {
        	status =  sslRead(buffer_4);
        }
        if (status == -1) {
    		throw new IOException("Connection closed by peer");
    	}
    	return buffer_4.getInt(0);
	}
    
    @Override
	public long readLong() throws IOException {
        assert(m_channel != null);
        
		buffer_8.clear();
		int status =  sslRead(buffer_8);
        while (status != -1 && buffer_8.hasRemaining()) {
        	status =  sslRead(buffer_8);
        }
        if (status == -1) {
    		throw new IOException("Connection closed by peer");
    	}
    	return buffer_8.getLong(0);
	} 
    
    @Override
	public void handleResponse() throws IOException {
        assert(m_channel != null);
        
        int code = readByte();
        long info = readLong();
        if (code != 0) {
            throw new ProjectErrorException(code, info);
        }
    }
    
    @Override
    public void write(ByteBuffer buf) throws IOException {
        // A socket whose input was shut down is refused before anything is wrapped.
        if (m_channel.socket().isInputShutdown()) {
			throw new IOException();
		}
		int status = sslWrite(buf);
		while (status != -1 && buf.hasRemaining()) {
			status = sslWrite(buf);
		}
        if (status == -1) {
            throw new IOException();
        }
    }
    
    @Override
    public void writeStream(ByteBuffer buf) throws IOException {
		write(buf);
	}
   
    @Override
    public void write(ByteBuffer[] buf) throws IOException {
        for (ByteBuffer b : buf) write(b);
    }

    @Override
    public void read(ByteBuffer buf) throws IOException {
        // This fills from buf's current position to its limit, then flips, so any bytes before
        // that position are part of the result.
        int status = sslRead(buf);
        while (status != -1 && buf.hasRemaining()) {
			status = sslRead(buf);
		}
		if (status == -1) {
    		throw new IOException("Connection closed by peer");
    	}
		buf.flip();
    }
    
    @Override
    public int readEspMessage(ByteBuffer buf) throws IOException {
    	// The prefix is read from buf's position up to index 4 and counts itself. If it exceeds
    	// capacity, buf comes back flipped with only the prefix, and the length is returned (100
    	// with capacity 64 returns 100). Otherwise the limit rises to length, the rest is read,
    	// and 0 is returned.
    	buf.limit(4);  // read the length
    	int status = sslRead(buf);
    	while (status != -1 && buf.hasRemaining()) {
			status = sslRead(buf);
		}
		if (status == -1) {
			throw new IOException();
		}  
		int length = buf.getInt(0);
		if (length > buf.capacity()) {
        	buf.flip();
        	return length;
		}
    	buf.limit(length);
		status = sslRead(buf);
    	while (status != -1 && buf.hasRemaining()) {
			status = sslRead(buf);
    	}
		if (status == -1) {
			throw new IOException();
		}  
		buf.flip();
    	return 0;
    }
    
    @Override
    public int readEspMessage(ByteBuffer buf, int needed) throws IOException {
    	// This continues a message, reading from buf's position until needed bytes sit in buf.
    	buf.limit(needed);
		int status = sslRead(buf);
		while (status != -1 && buf.hasRemaining()) {
			status = sslRead(buf);
		}
		if (status == -1) {
			throw new IOException();
		}  
		buf.flip();
    	return 0;
    }


    @Override
	public int readWhole(ByteBuffer buf) throws IOException {
        buf.clear();
        buf.limit(4);  // read the length
    	int status = sslRead(buf);
    	while (status != -1 && buf.hasRemaining()) {
			status = sslRead(buf);
		}
		if (status == -1) {
			throw new IOException();
		}  
        int length = buf.getInt(0);
		int cap = buf.capacity();
		ByteBuffer whole = buf;
		// If the length fits, the message is read straight into buf. Otherwise a temporary buffer
		// of cap + 2 * (length - cap) is made: capacity 8 and length 20 give 32. Its limit is 20,
		// and the length is written first so the rest lands after it. That grown size is returned.
		try {
			buf.limit(length);
		}
		catch (IllegalArgumentException iae) {
			if (cap < length) {
				cap = cap + (length - cap)*2;
				whole = ByteBuffer.allocate(cap);
				whole.limit(length);
				whole.putInt(length);
			}
			else {
				throw iae;
			}
		}
		status = sslRead(whole);
    	while (status != -1 && whole.hasRemaining()) {
			status = sslRead(whole);
		}
		if (status == -1) {
			throw new IOException();
		}  
		if (whole != buf) {
			// the caller's buffer gets the start of the message
			buf.limit(buf.capacity());
			// With capacity 8, message bytes 4 to 7 follow the length already in buf; the rest
			// read into the temporary buffer is dropped.
			buf.put(whole.flip().position(4).limit(buf.capacity()));
		}
		buf.flip();
    	return cap;
	}
    
    @Override
    public void close() throws IOException {
    	// Only the plain socket stream is flushed, and the channel closes after a 100 ms pause. An
    	// interrupt during the pause is ignored, so the channel still closes.
    	m_channel.socket().getOutputStream().flush();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		m_channel.close();
	}

    /** Writes up to one record of buf through m_engine; plain before the handshake. */
    int sslWrite(ByteBuffer buf) throws IOException {
        if (!m_secure)
            return m_channel.write(buf);
        // This returns how many source bytes the engine consumed, which can be 0, while
        // socketWrite pushes the whole record. In secure mode it never returns -1, since failures
        // throw.
        int before = buf.remaining();
        m_outNetDataBuffer.clear();
        m_engine.wrap(buf, m_outNetDataBuffer);
        m_outNetDataBuffer.flip();
        socketWrite(m_outNetDataBuffer);
        return before - buf.remaining();
    }

    /** Reads decrypted data into buf through m_engine (-1 at end of stream); plain before the handshake. */
    int sslRead(ByteBuffer buf) throws IOException {
        if (!m_secure)
            return m_channel.read(buf);
        // It unwraps only when no decrypted bytes remain, so none are overwritten. On underflow it
        // reads the channel and retries. Engine CLOSED or end of stream gives -1.
        while (!m_inAppDataBuffer.hasRemaining()) {
            m_inAppDataBuffer.clear();
            m_inNetDataBuffer.flip();
            SSLEngineResult result = m_engine.unwrap(m_inNetDataBuffer, m_inAppDataBuffer);
            m_inNetDataBuffer.compact();
            m_inAppDataBuffer.flip();
            if (result.getStatus() == SSLEngineResult.Status.CLOSED
                    || (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW && m_channel.read(m_inNetDataBuffer) == -1))
                return -1;
        }
        // This copies what both sides allow: with 4 wanted and 10 decrypted, 4 are copied and 6
        // wait for the next call.
        int n = Math.min(buf.remaining(), m_inAppDataBuffer.remaining());
        buf.put(m_inAppDataBuffer.slice(m_inAppDataBuffer.position(), n));
        m_inAppDataBuffer.position(m_inAppDataBuffer.position() + n);
        return n;
    }

   void socketWrite(ByteBuffer buf) throws IOException {
		if (m_channel.socket().isInputShutdown()) {
			throw new IOException();
		}
		// This loops until the whole record is out, since one channel write may take only part of
		// it.
		int status = m_channel.write(buf);
		while (status != -1 && buf.hasRemaining()) {
			status = m_channel.write(buf);
		}
		if (status == -1) {
			throw new IOException();
		}
    }
	
}
