/*
 * Reassembles framed packets from a byte stream. readPacket reads one type byte, looks up the
 * fixed payload length for that type, and blocks until that many bytes are buffered. It then
 * checks the trailing 0x55 marker and copies the payload into the caller's array from index 1. A
 * 2048-byte internal buffer keeps leftover bytes between calls. setInputStream and setThread must
 * be called before readPacket, and stopMe or an interrupt of that thread makes readPacket return
 * -1. Dated types also set the public dayIdx.
 */
package com.dalretro.dalrelia.connector;

import android.util.Log;

import java.io.InputStream;
import java.util.Arrays;

public class PacketReader {
    private static String TAG = "CarController";
	public static final int CARMSG_STARTREC = 1;
	public static final int CARMSG_STARTERASE = 2;

    public static final int CARMSG_MAXSPEED = 0xc2;//最大车速
    public static final int CARMSG_AVGSPEED = 0xc3;//平均车速
	public static final int CARMSG_WORKTIME = 0xc1;//小车运行总时间
	public static final int CARMSG_POWERTIME = 0xc4;//小车开机总时间
	public static final int CARMSG_RUNKM = 0xc5;//小车运行公里数
	public static final int CARMSG_SOUNDIDX = 0xc7;
	public static final int CARMSG_POWER = 0xc6;//电池电量
	
	public static final int CARMSG_ERASEOK = 0x2f;//擦除完成
	
	public static final int CARMSG_SOUNDPLAYED = 0x10;
	
	public static final int BLE_NAME = 0x18;
    public static final int GET_VOLUME = 0x1a;
    public static final int SPEED_UP = 0x1c;
    public static final int HEX_UPDATE = 0xbb;    // 车生产中（升级）数据

    public static final int CLEAN_MAX_SPEED = 0x1b;
	
	public static final int CARMSG_SETTING = 0xc8;
	public static final int CARMSG_CFGREG = 0x1e;
	public static final int CARMSG_EXITREC = 0x1f;
	public static final int CARMSG_GETEDDATA = 0x1d;

    public static final int GAME_DATA = 0xc9;
    public static final int GAME_OFFLINE = 0xca;
    public static final int GAME_ONLINE = 0xcb;

	/**
	 * The unread bytes are buffer[dataStartIdx] through buffer[dataStartIdx + dataLen - 1].
	 */
	private byte[] buffer = new byte[2048];
	private int dataStartIdx = 0;
	private int dataLen = 0;
	private int packetType = -1;
	/**
	 * Set true after a framed packet passes its marker check, and false after an unknown type byte
	 * or a bad frame. Payload-free types are returned only while it is true; otherwise their byte
	 * is skipped.
	 */
	private boolean canGetOtherHeader = false;
	private InputStream ins = null;
	private boolean needExit = false;
	private Thread thread = null;
	public int dayIdx = 0;

	public PacketReader() {
	}

	/**
	 * For example, (byte)0xC5, which is -59, becomes 197.
	 */
	public static int getUnsignedByte(byte data) { // 将data字节型数据转换为0~255(0xFF
	                                        // 即BYTE)。
		return (data & 0xFF);
	}

	public void setInputStream(InputStream instream) {
		ins = instream;
	}

	public void setThread(Thread t) {
		thread = t;
	}

	public void stopMe() {
		// Checked at the top of readPacket's loop and before each read that fills a payload.
		needExit = true;
	}

	private void printBytes(byte[] buffer, int len) {
	    StringBuffer sb = new StringBuffer();
	    
	    for (int i = 0; i < len; ++i) {
	        sb.append(String.format("%02X ", buffer[i]));
	    }
	    Log.i(TAG, sb.toString());
	}
	/**
	 * 如果读到了包,则返回该包的dataType
	 * 否则返回-1,读到包的数据放在packetBuffer中,
	 * packetBuffer不要小于1K,这里时没有做长度检查的
	 */
	public int readPacket(byte[] packetBuffer) {
        boolean needDataLen;
        int needLen;
    
		// Only a bad frame repeats this loop; every other path returns, so a call scans bytes
		// until it returns a packet or -1.
		outer:
		while (!thread.isInterrupted() && !needExit) {
			try {
				while (true) {
					// An empty buffer restarts at index 0 and reads a single byte, and end of
					// stream makes the call return -1.
					if (dataLen == 0) {
						dataStartIdx = 0;
						if (ins.read(buffer, 0, 1) != 1) {
							Log.e(TAG, "read error 0");
							return -1;
						}
						dataLen = 1;
					}
					
					// The type byte is consumed before its payload, so a rejected byte is never
					// scanned again.
					packetType = getUnsignedByte(buffer[dataStartIdx]);
					dataStartIdx++;
					dataLen--;
					needDataLen = true;
					boolean needCheckDataFlag = true;
	                needLen = 0;
	                boolean readDayIdx = false;
	                Log.d(TAG, "dataType:" + packetType);
	                
					switch (packetType) {
					case CARMSG_STARTREC:
					case CARMSG_STARTERASE:
					case CARMSG_EXITREC:
					case CARMSG_CFGREG:
					case CARMSG_GETEDDATA:
					case CARMSG_ERASEOK:
						// Payload-free types have no marker to check, so they are trusted only
						// right after a good frame; otherwise the inner loop moves on to the next
						// byte.
						needDataLen = false;
						if (canGetOtherHeader) {
							return packetType;
						}
						break;
					case CARMSG_MAXSPEED:
						// needLen counts the payload plus the trailing marker: here 3 day bytes, 1
						// value byte and 0x55 make 5, and the WORKTIME and RUNKM cases below use
						// the same layout with 2 and 4 value bytes.
						needLen = 4 + 1;
						readDayIdx = true;
						break;
					case CARMSG_AVGSPEED:
						needLen = 4 + 1;
						readDayIdx = true;
						break;
					case CARMSG_WORKTIME:
						needLen = 5 + 1;
						readDayIdx = true;
						break;
				    case CLEAN_MAX_SPEED:
                        needLen = 1;
                        break;
					case CARMSG_POWERTIME:
						needLen = 5 + 1;
						readDayIdx = true;
						break;
					case CARMSG_RUNKM:
						needLen = 7 + 1;
						readDayIdx = true;
						break;
					case CARMSG_SOUNDIDX:
						needLen = 1 + 2;
						break;
					case CARMSG_POWER:
						needLen = 1 + 1;
						break;
					case CARMSG_SETTING:
					    needLen = 13 + 1;
					    readDayIdx = true;
						break;
					case BLE_NAME:
					    needLen = 1 + 1;
                        break;
					case GET_VOLUME:
                        needLen= 11 + 1;
                        break;
                    case SPEED_UP:
                        needLen= 8 + 1;
                        break;
                    case GAME_DATA:
                        needLen= 150 + 1;
                        break;
                    case GAME_OFFLINE:
                        needLen= 20 + 1;
                        break;
                    case GAME_ONLINE:
                        needLen= 12 + 1;
                        break;
                    case HEX_UPDATE:    // 车生产中（升级）数据
                        needLen= 4;
                        break;
                    case 206:
                        needLen = 4 + 1;
                        readDayIdx = true;
                        break;
					default:
						// An unknown byte is discarded, and the stream is rescanned one byte at a
						// time until a known type appears.
						canGetOtherHeader = false;
						needLen = 0;
						needDataLen = false;
						break;
					}

					if (needDataLen) {
						// Once the start passes buffer.length - 100, the unread bytes move to the
						// front so that the following fill writes from a low index.
						if (dataStartIdx > buffer.length - 100) {
							System.arraycopy(buffer, dataStartIdx, buffer, 0,
							        dataLen);
							dataStartIdx = 0;
						}
                        // Reads exactly the missing bytes, accepting partial reads: with needLen
                        // 14 and 4 bytes buffered, it asks for 10 at dataStartIdx + 4 until all
                        // have arrived.
                        if (dataLen < needLen) {
                            int startIdx = dataStartIdx + dataLen;
                            int leftLen = needLen - dataLen;
                            int ret;
                            while (leftLen > 0) {
                                if (needExit) {
                                    return -1;
                                }
                                ret = ins.read(buffer, startIdx, leftLen);
                                if (ret < 0) {
                                    Log.e(TAG, "read error 1:" + leftLen + " "
                                            + startIdx + " " + ret);
                                    return -1;
                                }
                                startIdx += ret;
                                leftLen -= ret;
                                dataLen += ret;
                            }
                        }
						if (needCheckDataFlag) {
							// every frame ends with 0x55
							if (getUnsignedByte(buffer[dataStartIdx + needLen - 1]) != 0x55) {
							    canGetOtherHeader = false;
								Log.e(TAG, "bad frame");
								continue outer;
							}
						}
						if (readDayIdx) {
							// Three day bytes 1, 2 and 3 give 1 * 10000 + 2 * 100 + 3 = 10203.
							dayIdx = getUnsignedByte(buffer[dataStartIdx]) * 10000
									+ getUnsignedByte(buffer[dataStartIdx + 1]) * 100
									+ getUnsignedByte(buffer[dataStartIdx + 2]);
						}
						System.arraycopy(buffer, dataStartIdx, packetBuffer, 1,
						        needLen);
						printBytes(Arrays.copyOfRange(buffer, dataStartIdx, dataStartIdx + needLen), needLen);
						// The frame is consumed only after it passes, which lets the next
						// payload-free type byte be returned.
						canGetOtherHeader = true;
						dataLen -= needLen;
						dataStartIdx += needLen;
						return packetType;
					}
				}
			} catch (Exception e) {
				// Any exception, including a read failure, is logged and makes this call return
				// -1.
				Log.e(TAG, String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
			return -1;
		}

		Log.e(TAG, "read exit");
        return -1;
	}
	
}
