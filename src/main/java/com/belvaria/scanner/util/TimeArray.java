/*
 * Records event times in a 50-slot ring buffer and derives a per-second rate from the oldest and
 * newest retained samples, while count keeps the total number of events.
 */
package com.belvaria.scanner.util;

//数组计时
public class TimeArray
{
	//计时器
	private long[] timestamps = new long[50];
	private Cursor2 cursor = new Cursor2();
	
	//返回次数
	public int count()
	{
		return cursor.current();
	}

	//计算新时刻
	public void newTime()
	{
		timestamps[cursor.next()] = System.currentTimeMillis();
	}
	
	//取得频率
	public double rate()
	{
		//最早的时间位置
		int start = cursor.current() - timestamps.length;
		// Only the last 50 positions remain. Example: after 60 calls start is 10, and the rate is
		// (60-10-1)*1000 divided by the time between slot 10 (position 10) and slot 9 (position
		// 59); below two calls it is 0.0.
		if(start < 0) { start = 0; }
		
		//取得频率
		return cursor.current() < 2 ? 0.0 :
			((cursor.current() - start - 1) * 1000.0) / (timestamps[cursor.wrap(cursor.current() - 1)] - timestamps[cursor.wrap(start)]);
	}
		
	//字符化
	@Override
	public String toString()
	{
		return String.format("[%d] %.1f帧/秒", count(), rate());
	}
	
	//循环指针
	final class Cursor2
	{
		//返回位置
		public final int wrap(int index) 
		{ 
			return index % owner.timestamps.length; 
		}
		//下一个位置
		public final int next() 
		{ 
			// Returns the slot for the current position, then advances it.
			return wrap(position++); 
		}
		//取得当前总量
		public final int current() 
		{ 
			return position; 
		}
		
		private TimeArray owner = TimeArray.this;
		private int position = 0;
	}
}
