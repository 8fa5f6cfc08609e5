/*
 * Carries the data transport over an SSL socket layered on a SocketChannel. open connects the
 * channel and, for V2 clients, sends a -1 marker. It then asks the server for SSL mode in clear,
 * and on EXP_SUCCESS wraps the channel's socket in an SSLSocket whose streams carry every later
 * read and write. Replies are a one-byte code plus an eight-byte info, and a nonzero code raises
 * ProjectErrorException.
 */
package com.sybase.esp.sdk.internal;

import com.sybase.esp.sdk.exception.ProjectErrorException;
import com.sybase.esp.sdk.impl.DataBufferHelperV2;
import com.sybase.esp.sdk.impl.GatewayBlockOpcode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Java specific implementation of data transport using secure sockets.
 */
public class DataAccessSsl extends DataAccess {
    
    /**
     * Built with the "SSL" protocol and passed to CertTrustProvider.setTrustCertificates in the
     * constructor; open takes its socket factory.
     */
    SSLContext m_context = null;

    /**
     * Both streams stay null until open gets a success reply, so every read, write and close needs
     * open first.
     */
    DataOutputStream m_output = null;
    
    DataInputStream m_input = null;
    
    /**
     * Constructs an instance of DataAccessSsl.
     * @param host target host
     * @param port target port
     * @param order byte order
     * @param clientVersion1 server plain socket version is 1
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException 
     */
    DataAccessSsl(String host, int port, ByteOrder order, boolean clientVersion1)
            throws NoSuchAlgorithmException, KeyManagementException {

        m_host = host;
        m_port = port;
        m_order = order;
        m_version1 = clientVersion1;
        m_syncWithServer = false;
        m_channel = null;
        
        m_context = SSLContext.getInstance("SSL");
        CertTrustProvider.setTrustCertificates(m_context);
    }
    
    @Override
    public void open(boolean blocking) throws IOException {
        m_channel = SocketChannel.open();
    	m_channel.socket().setTcpNoDelay(true);
        m_channel.socket().setSoLinger(false, 0);
        m_channel.connect(new InetSocketAddress(m_host, m_port));
        m_channel.configureBlocking(blocking);
        
    	// V2 servers first get a big-endian int of -1 in clear; for V1 servers nothing is sent and
    	// the scratch buffers use m_order.
    	if (!m_version1) {
    	    // V2 connection handling
    		buffer_1.order(ByteOrder.BIG_ENDIAN);
    		buffer_4.order(ByteOrder.BIG_ENDIAN);
    		buffer_8.order(ByteOrder.BIG_ENDIAN);
			buffer_4.putInt(-1);
			buffer_4.flip();
            m_channel.write(buffer_4);           
    	}
    	else {
    	    // V1 connection handling
            buffer_1.order(m_order);
            buffer_4.order(m_order);
            buffer_8.order(m_order);
    	}
    	
        // The SSL request goes out in clear on the raw channel, before any SSL layer exists.
        ByteBuffer buf = DataBufferHelperV2.createCommandBuffer();
        DataBufferHelperV2.setOperation(buf, GatewayBlockOpcode.REQUEST_SSL_MODE);
        DataBufferHelperV2.closeBuffer(buf);
        m_channel.write(buf);
        
        // TODO replace by DataBufferHelperV2 
        buffer_8.clear();
        // The reply's first four bytes are its size, prefix included. Limit 4 reads only them,
        // then limit(size) reads the rest into the same buffer, so a size of 8 reads four more
        // bytes. A size above buffer_8's capacity makes limit throw IllegalArgumentException.
        buffer_8.limit(4);
        m_channel.read(buffer_8);
        int size = buffer_8.getInt(0);
        buffer_8.limit(size);
        m_channel.read(buffer_8);

        GatewayBlockOpcode opcode = DataBufferHelperV2.getOperationEnum(buffer_8);
        if (opcode != GatewayBlockOpcode.EXP_SUCCESS) {
            throw new IOException("Server rejected SSL request");
        }
        
		SSLSocketFactory factory = m_context.getSocketFactory();
		// With autoClose false, closing the SSL socket leaves the channel's socket open, so close
		// shuts m_channel itself; the SSL handshake runs on the first read or write.
		SSLSocket socket = (SSLSocket) factory.createSocket(m_channel.socket(), m_host, m_port, false);
	    m_output = new DataOutputStream(socket.getOutputStream());
	    m_input = new DataInputStream(socket.getInputStream());
	}    

    @Override
	public void sendCommand(ByteBuffer buf) throws IOException {
        // FIXME instead of use the regular channel we should be able to sync really efficiently
		// at least if SSL is involved
        m_output.write(buf.array(), buf.position(), buf.remaining());
        // This marks buf as sent; the write uses the backing array, so buf must be array-backed.
        buf.position(buf.limit());
        
        // The reply is read as a code byte and an eight-byte info; a nonzero code becomes
        // ProjectErrorException.
        int code = m_input.read();
        long info = m_input.readLong();
        if (code != 0) {
            throw new ProjectErrorException(code, info);
        }        
	}
        
    @Override
    public void publishData(ByteBuffer buf) throws IOException {
        m_output.write(buf.array(), buf.position(), buf.remaining());
        buf.position(buf.limit());
        // m_syncWithServer starts false in the constructor, so by default publishing does not wait
        // for a reply.
        if (m_syncWithServer) {
	        int code = m_input.read();
	        long info = m_input.readLong();
	        if (code != 0) {
	            throw new ProjectErrorException(code, info);
	        }        
        }
    }
   
    @Override
    public int readEspMessage(ByteBuffer buf) throws IOException {
    	// The big-endian length counts its own four bytes and is stored in buf in buf's order. If
    	// it exceeds buf's capacity, buf comes back flipped with only the length, and the length
    	// is returned. Otherwise the other length - 4 bytes follow (20 gives 16) and 0 is
    	// returned.
    	int length = m_input.readInt();
        buf.putInt(length);
        if (length > buf.capacity()) {
        	buf.flip();
        	return length;
        }
    	byte []buffer = new byte[length - 4];
    	m_input.readFully(buffer, 0, length - 4);
    	buf.put(buffer);
    	buf.flip();
    	return 0;
    }
    
    @Override
    public int readEspMessage(ByteBuffer buf, int needed) throws IOException {
    	// This reads needed minus buf's position bytes, so a buf holding the four length bytes
    	// with needed 100 gets 96 more.
    	byte [] buffer = new byte[needed - buf.position()];
    	m_input.readFully(buffer, 0, buffer.length);
    	buf.put(buffer);
    	buf.flip();
    	return 0;
    }


    @Override
    public void close() throws IOException {
    	m_input.close();
    	m_output.close();
    	m_channel.close();
	}

	@Override    
    public int readByte() throws IOException {
    	int b = m_input.read();
    	// End of stream becomes IOException here; the wider reads below get EOFException from
    	// DataInputStream.
    	if (b == -1) {
    		throw new IOException("Connection closed by peer");
    	}
    	return b;
    }

	@Override    
    public short readShort() throws IOException {
    	short s = m_input.readShort();
    	return s;
    }

	@Override    
    public int readInt() throws IOException {
    	int i = m_input.readInt();
    	return i;
    }

	@Override    
    public long readLong() throws IOException {
    	long l = m_input.readLong();
    	return l;
    }

	@Override    
    public void handleResponse() throws IOException {
        int code = m_input.read();
        long info = m_input.readLong();
        if (code != 0) {
            throw new ProjectErrorException(code, info);
        }
    }
    
    @Override
    public void write(ByteBuffer buf) throws IOException {
		if (buf.hasArray()) {
            m_output.write(buf.array(), buf.position(), buf.remaining());
			buf.position(buf.limit());
		}
		else {
            byte[] foo = new byte[buf.remaining()];
            buf.get(foo);
            m_output.write(foo);
		}
    }
    
    @Override
    public void writeStream(ByteBuffer buf) throws IOException {
        m_output.write(buf.array(), buf.position(), buf.remaining());
        buf.position(buf.limit());
    }
        
    @Override
    public void write(ByteBuffer[] buf) throws IOException {
		for (ByteBuffer bb : buf) {
			if (bb.hasArray()) {
	            m_output.write(bb.array(), bb.position(), bb.remaining());
				bb.position(bb.limit());
			}
			else {
	            byte[] foo = new byte[bb.remaining()];
	            bb.get(foo);
	            m_output.write(foo);
			}
		}
    }
    
    @Override
    public void read(ByteBuffer buf) throws IOException {
    	// This reads exactly buf.remaining() bytes, blocking until all arrive, then flips so buf
    	// reads from its start.
    	byte []buffer = new byte[buf.remaining()];
    	m_input.readFully(buffer, 0, buf.remaining());
    	buf.put(buffer);
    	buf.flip();
	}

	@Override
	public int readWhole(ByteBuffer buf) throws IOException {
		buf.clear();
		int length = m_input.readInt();
		buf.putInt(length);
		int cap = buf.capacity();
		// If length fits, the limit becomes length and cap stays buf's capacity. If not, buf is
		// not grown and cap becomes a suggested size: capacity 8 and length 20 give 8 + 2 * 12 =
		// 32. The limit stays at capacity, so all 16 payload bytes leave the stream but only the 4
		// that fit are kept. A failure for any other length is rethrown.
		try {
			buf.limit(length);
		}
		catch (IllegalArgumentException iae) {
			if (cap < length) {
				cap = cap + (length - cap)*2;
			}
			else {
				throw iae;
			}
		}
    	byte []buffer = new byte[length - 4];
    	m_input.readFully(buffer, 0, length - 4);
    	buf.put(buffer, 0, buf.remaining());
    	buf.flip();
    	return cap;
	}
}
