/*
 * Wraps the operations of one remote SOAP 1.1 web service as blocking Java calls built on ksoap2.
 * Each public method follows the same path: it fills a SoapObject with named, typed properties in
 * a fixed order and puts it in a .NET-style envelope. It then posts the envelope through
 * HttpTransportSE to the address given at construction and reads values back from the response
 * body. Results come back two ways: the parsed first response property is returned as a Long, and
 * Holder arguments are sent and then overwritten from the reply. Any exception during the call or
 * parsing becomes EyeCloudClient.Function.FAIL and is not thrown to the caller.
 */
package com.belvaria.eyecloudclient;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.belvaria.eyecloudclient.EyeCloudClient.Holder;

/**
 * Keeps only the address and constant names as state; each method builds its own envelope and
 * transport, so calls share nothing but SOAP_ADDRESS.
 */
public class CallEyeCloudRemote
{
	//... Variables	
	public final String SOAP_ACTION_DO_EYECLOUDWG2 = "BelvaRia:EyeCloudRemote/Do_EyeCloudWG2";
	/**
	 * Like the constant above it, each SOAP_ACTION value is passed to HttpTransportSE.call by
	 * exactly one method below. Each is the namespace, then "/", then the operation name that the
	 * same method gives its SoapObject.
	 */
	public final String SOAP_ACTION_DO_LOGDATA = "BelvaRia:EyeCloudRemote/Do_LogData";
	public final String SOAP_ACTION_DO_CHECKPERIOD = "BelvaRia:EyeCloudRemote/Do_CheckPeriod";
	public final String SOAP_ACTION_DO_EyeVerifyLog = "BelvaRia:EyeCloudRemote/Do_EyeVerifyLog";
	public final String SOAP_ACTION_DO_CHECKCARD = "BelvaRia:EyeCloudRemote/Do_CheckCard";
	public final String SOAP_ACTION_GETTIME = "BelvaRia:EyeCloudRemote/GetTime";
	public final String SOAP_ACTION_GETTIMEGMT = "BelvaRia:EyeCloudRemote/GetTimeGMT";
	public final String SOAP_ACTION_DO_RES = "BelvaRia:EyeCloudRemote/Do_Res";
	/**
	 * Given to every SoapObject built here, so each request element is qualified with this
	 * namespace.
	 */
	public final String WSDL_TARGET_NAMESPACE = "BelvaRia:EyeCloudRemote";
	/**
	 * The only constructor always overwrites this initializer; the field is public and non-final,
	 * and each method reads it when it creates its transport.
	 */
	public String SOAP_ADDRESS = "http://203.0.113.45/eyecloudremote/eyecloudremote.asmx"; // DEFAULT ADDRESS

		
	///////////////////////////////////////////////////////////////////////////////
    /** Constructor */
    public CallEyeCloudRemote(String address)
	{
		// No check is made here; the value is used as given by every later call.
		SOAP_ADDRESS = address;
		
	}
	    
    ///////////////////////////////////////////////////////////////////////////////
	public Long Do_Res()
	{
		// Sends only the bare operation element with no parameters, and returns the reply's first
		// property parsed as a Long.
		SoapObject rpc = new SoapObject(WSDL_TARGET_NAMESPACE, "Do_Res");
		
		// VER11 selects SOAP 1.1, and dotNet = true makes ksoap2 write the request in the form
		// expected by .NET services; every method repeats both settings.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);		

		//.. Register the marshal classes with the SOAP serialization envelope
		new MarshalDouble().register(envelope);
		// Both marshals are registered here even though this request carries no parameters.
		new MarshalBase64().register(envelope);
		
		// The transport is built per call from the current SOAP_ADDRESS, so a change to that field
		// takes effect on the next call.
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);
						
		try 
        { 			
			//... This will call the web service method
			httpTransport.call(SOAP_ACTION_DO_RES, envelope);
	
	        // Any failure lands in the catch and yields FAIL: a network error, a body that is not
	        // a SoapObject, a missing property, or a non-numeric first property that makes
	        // parseLong throw. Example: a first property of "12" returns 12L.
	        SoapObject result = (SoapObject) envelope.bodyIn;
            String dummy0 = result.getProperty(0).toString();
            
            return Long.parseLong(dummy0);
        } catch (Exception e) 
        { 			
			//... EyeCloud client failed
			return EyeCloudClient.Function.FAIL;
        }
	}

	///////////////////////////////////////////////////////////////////////////////
	public Long Do_LogData(boolean Success, int From, Double TotalTimeSeconds, byte[] OutGoingFaceB, byte[] ReplyFaceB, String XMLB64, String GeneralInfoB64, long StatusVal, String Status) 
	{
		// Sends all nine inputs in the order added, which is the order ksoap2 writes them, and
		// reads back only the first response property.
		SoapObject rpc = new SoapObject(WSDL_TARGET_NAMESPACE, "Do_LogData");
		
		PropertyInfo prop1 = new PropertyInfo(); 
		prop1.setName("Success"); 
		prop1.setValue(Success);
		prop1.setType(boolean.class); 
		rpc.addProperty(prop1);		
	
		PropertyInfo prop2 = new PropertyInfo(); 
		prop2.setName("From"); 
		prop2.setValue(From);
		prop2.setType(int.class); 
		rpc.addProperty(prop2);		
		
		PropertyInfo prop3 = new PropertyInfo(); 
		prop3.setName("TotalTimeSeconds"); 
		// TotalTimeSeconds is a boxed Double, written through the MarshalDouble registered below.
		prop3.setValue(TotalTimeSeconds);
		prop3.setType(double.class); 
		rpc.addProperty(prop3);		
		
		PropertyInfo prop4 = new PropertyInfo(); 
		prop4.setName("OutGoingFaceB"); 
		// Byte arrays have no default mapping in the envelope; the MarshalBase64 registration
		// below maps byte[] to base64Binary so both face arrays can be written.
		prop4.setValue(OutGoingFaceB);
		prop4.setType(byte[].class);		
		rpc.addProperty(prop4);
								
		PropertyInfo prop5 = new PropertyInfo(); 
		prop5.setName("ReplyFaceB"); 
		prop5.setValue(ReplyFaceB);
		prop5.setType(byte[].class); 
		rpc.addProperty(prop5);
		
		PropertyInfo prop6 = new PropertyInfo(); 
		prop6.setName("XMLB64"); 
		prop6.setValue(XMLB64);	// SURE TO SEND A B64 STRING
		prop6.setType(String.class); 
		rpc.addProperty(prop6);
		
		PropertyInfo prop7 = new PropertyInfo(); 
		prop7.setName("GeneralInfoB64"); 
		prop7.setValue(GeneralInfoB64);
		prop7.setType(String.class);
		rpc.addProperty(prop7);
		
		PropertyInfo prop8 = new PropertyInfo(); 
		prop8.setName("StatusVal"); 
		// The primitive long is autoboxed to Long by setValue.
		prop8.setValue(StatusVal);
		prop8.setType(long.class);
		rpc.addProperty(prop8);
		
		PropertyInfo prop9 = new PropertyInfo(); 
		prop9.setName("Status"); 
		prop9.setValue(Status);
		prop9.setType(String.class);
		rpc.addProperty(prop9);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);		

		//.. Register the marshal classes with the SOAP serialization envelope
		new MarshalDouble().register(envelope);
		new MarshalBase64().register(envelope);
		
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);
		
		//... This section will be executed if no errors occur
		try 
        { 			
			//... This will call the web service method
			httpTransport.call(SOAP_ACTION_DO_LOGDATA, envelope);
	
	        SoapObject result = (SoapObject) envelope.bodyIn;
            String dummy0 = result.getProperty(0).toString();
            
            return Long.parseLong(dummy0);
        } catch (Exception e) 
        { 			
			//... EyeCloud client failed
			return EyeCloudClient.Function.FAIL;
        }
	}
	
	///////////////////////////////////////////////////////////////////////////////
	public Long Do_CheckCard(Holder<String> CaseNo, String CardNo, String ValidationLocation, String ValidationID, Holder<Long> PeriodID, Holder<String> HHListID, Holder<String> NewCard, Holder<Long> StatusVal, Holder<String> StatusStr) 
	{
		// Each Holder is read before the call, with a null value replaced by a neutral default,
		// and is overwritten from the named reply properties afterwards. Every Holder argument
		// must itself be non-null, because its value field is read here, outside the try block.
		SoapObject rpc = new SoapObject(WSDL_TARGET_NAMESPACE, "Do_CheckCard");
		//... Set the parameters if they exists
		
		PropertyInfo prop1 = new PropertyInfo(); 
		prop1.setName("CaseNo"); 
		
		// A null CaseNo is sent as an empty string, so the element is always present.
		if (CaseNo.value == null)
		{
			prop1.setValue("");	
			prop1.setType(String.class); 
			rpc.addProperty(prop1);
		}
		else
		{
			prop1.setValue(CaseNo.value);	
			prop1.setType(String.class); 
			rpc.addProperty(prop1);
		}
		
		PropertyInfo prop2 = new PropertyInfo(); 
		prop2.setName("CardNo"); 
		prop2.setValue(CardNo);	
		prop2.setType(String.class); 
		rpc.addProperty(prop2);
		
		PropertyInfo prop3 = new PropertyInfo(); 
		prop3.setName("ValidationLocation"); 
		prop3.setValue(ValidationLocation);	
		prop3.setType(String.class); 
		rpc.addProperty(prop3);
	
		PropertyInfo prop4 = new PropertyInfo(); 
		prop4.setName("ValidationID"); 
		prop4.setValue(ValidationID);	
		prop4.setType(String.class);		
		rpc.addProperty(prop4);
								
		PropertyInfo prop5 = new PropertyInfo(); 
		prop5.setName("PeriodID"); 
		
		if (PeriodID.value == null)
		{
			// A null numeric holder is sent as the string "0" with the same long type a present
			// value gets, so the element is never left out.
			prop5.setValue("0");	
			prop5.setType(long.class); 
			rpc.addProperty(prop5);
		}
		else
		{
			prop5.setValue(PeriodID.value);	
			prop5.setType(long.class); 
			rpc.addProperty(prop5);
		}	
		
		PropertyInfo prop6 = new PropertyInfo(); 
		prop6.setName("HHListID"); 
		
		if (HHListID.value == null)
		{
			prop6.setValue("");	
			prop6.setType(String.class); 
			rpc.addProperty(prop6);
		}
		else
		{
			prop6.setValue(HHListID.value);	
			prop6.setType(String.class); 
			rpc.addProperty(prop6);
		}
		
		PropertyInfo prop7 = new PropertyInfo(); 
		prop7.setName("NewCard"); 
		
		if (NewCard.value == null)
		{
			prop7.setValue("");	
			prop7.setType(String.class); 
			rpc.addProperty(prop7);
		}
		else
		{
			prop7.setValue(NewCard.value);	
			prop7.setType(String.class); 
			rpc.addProperty(prop7);
		}
				
		PropertyInfo prop8 = new PropertyInfo(); 
		prop8.setName("StatusVal"); 
		
		if (StatusVal.value == null)
		{
			prop8.setValue("0");	
			prop8.setType(long.class); 
			rpc.addProperty(prop8);
		}
		else
		{
			prop8.setValue(StatusVal.value);	
			prop8.setType(long.class); 
			rpc.addProperty(prop8);
		}
				
		PropertyInfo prop9 = new PropertyInfo(); 
		prop9.setName("StatusStr"); 
		
		if (StatusStr.value == null)
		{
			prop9.setValue("");	
			prop9.setType(String.class); 
			rpc.addProperty(prop9);
		}
		else
		{
			prop9.setValue(StatusStr.value);	
			prop9.setType(String.class); 
			rpc.addProperty(prop9);
		}
				
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);		
				
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);
		
		//... This section will be executed if no errors occur
		try 
        { 			
			//... This will call the web service method
			httpTransport.call(SOAP_ACTION_DO_CHECKCARD, envelope);
	
	        // Outputs are read by element name, not position, and assigned one at a time. If a
	        // later parse fails, holders assigned before it keep their new values, and the catch
	        // then replaces only StatusVal and StatusStr.
	        SoapObject result = (SoapObject) envelope.bodyIn;

	        CaseNo.value = result.getProperty("CaseNo").toString();				
			PeriodID.value = Long.parseLong(result.getProperty("PeriodID").toString());
			HHListID.value = result.getProperty("HHListID").toString();
			NewCard.value = result.getProperty("NewCard").toString();
			StatusVal.value = Long.parseLong(result.getProperty("StatusVal").toString());
			StatusStr.value = result.getProperty("StatusStr").toString();
            // The first property is parsed last, so a non-numeric value there still returns FAIL
            // after every holder has been filled.
            String dummy0 = result.getProperty(0).toString();
            
			return Long.parseLong(dummy0);
        } catch (Exception e) 
        { 			
			// On any failure the caller gets the fixed status -1045 and a message that carries the
			// exception text; the other holders keep whatever they held at that point.
			StatusVal.value = -1045L;
			StatusStr.value = "Failed to establish a connection with the EyeCloud Remote Web Service ("+e.getMessage()+")"; 
				
			//... EyeCloud client failed
			return EyeCloudClient.Function.FAIL;
        }
	}
	
	///////////////////////////////////////////////////////////////////////////////
	public Long Do_CheckPeriod(Holder<Long> PeriodID, Holder<String> PeriodFrom, Holder<String> PeriodTo, Holder<String> ExtraMessages, Holder<Long> StatusVal, Holder<String> StatusStr) 
	{
		// Uses the same holder round trip as Do_CheckCard over six holders, each sent with a null
		// default and each replaced from the reply.
		SoapObject rpc = new SoapObject(WSDL_TARGET_NAMESPACE, "Do_CheckPeriod");
		
		//... Set the parameters if they exists		
		PropertyInfo prop1 = new PropertyInfo(); 
		prop1.setName("PeriodID"); 
		
		if (PeriodID.value == null)
		{
			prop1.setValue("0");	
			prop1.setType(long.class); 
			rpc.addProperty(prop1);
		}
		else
		{
			prop1.setValue(PeriodID.value);	
			prop1.setType(long.class); 
			rpc.addProperty(prop1);
		}
						
		PropertyInfo prop2 = new PropertyInfo(); 
		prop2.setName("PeriodFrom"); 
		
		if (PeriodFrom.value == null)
		{
			prop2.setValue("");	
			prop2.setType(String.class); 
			rpc.addProperty(prop2);
		}
		else
		{
			prop2.setValue(PeriodFrom.value);	
			prop2.setType(String.class); 
			rpc.addProperty(prop2);
		}
				
		PropertyInfo prop3 = new PropertyInfo(); 
		prop3.setName("PeriodTo"); 
		
		if (PeriodTo.value == null)
		{
			prop3.setValue("");	
			prop3.setType(String.class); 
			rpc.addProperty(prop3);
		}
		else
		{
			prop3.setValue(PeriodTo.value);	
			prop3.setType(String.class); 
			rpc.addProperty(prop3);
		}
		
			
		PropertyInfo prop4 = new PropertyInfo(); 
		prop4.setName("ExtraMessages"); 
		
		if (ExtraMessages.value == null)
		{
			prop4.setValue("");	
			prop4.setType(String.class); 
			rpc.addProperty(prop4);
		}
		else
		{
			prop4.setValue(ExtraMessages.value);	
			prop4.setType(String.class); 
			rpc.addProperty(prop4);
		}
							
		PropertyInfo prop5 = new PropertyInfo(); 
		prop5.setName("StatusVal"); 
		
		if (StatusVal.value == null)
		{
			prop5.setValue("0");	
			prop5.setType(long.class); 
			rpc.addProperty(prop5);
		}
		else
		{
			prop5.setValue(StatusVal.value);	
			prop5.setType(long.class); 
			rpc.addProperty(prop5);
		}
			
		PropertyInfo prop6 = new PropertyInfo(); 
		prop6.setName("StatusStr"); 
		
		if (StatusStr.value == null)
		{
			prop6.setValue("");	
			prop6.setType(String.class); 
			rpc.addProperty(prop6);
		}
		else
		{
			prop6.setValue(StatusStr.value);	
			prop6.setType(String.class); 
			rpc.addProperty(prop6);
		}
				
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);				
		
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);
		
		//... This section will be executed if no errors occur
		try 
        { 			
			//... This will call the web service method
			httpTransport.call(SOAP_ACTION_DO_CHECKPERIOD, envelope);
			
	        SoapObject result = (SoapObject) envelope.bodyIn;		
	        
			// PeriodID is parsed first, so a non-numeric PeriodID leaves every other holder
			// untouched before the catch sets the status pair.
			PeriodID.value = Long.parseLong(result.getProperty("PeriodID").toString());
			PeriodFrom.value = result.getProperty("PeriodFrom").toString();
			PeriodTo.value = result.getProperty("PeriodTo").toString();
			ExtraMessages.value = result.getProperty("ExtraMessages").toString();
			StatusVal.value = Long.parseLong(result.getProperty("StatusVal").toString());
			StatusStr.value = result.getProperty("StatusStr").toString();
            String dummy0 = result.getProperty(0).toString();
            			
			return Long.parseLong(dummy0);
        } catch (Exception e) 
        { 			
			StatusVal.value = -1045L;
			StatusStr.value = "Failed to establish a connection with the EyeCloud Remote Web Service ("+e.getMessage()+")"; 
				
			//... EyeCloud client failed
			return EyeCloudClient.Function.FAIL;
        }
	}

	///////////////////////////////////////////////////////////////////////////////
	public Long Do_EyeVerifyLog(String Data, Boolean LogExternal, Long PeriodID, String HHListID, Holder<String> TransNo, Holder<Long> StatusVal, Holder<String> StatusStr) 
	{
		// Data, LogExternal, PeriodID and HHListID are sent as given, with no null default.
		// TransNo, StatusVal and StatusStr follow the null-default and overwrite-from-reply
		// pattern.
		SoapObject rpc = new SoapObject(WSDL_TARGET_NAMESPACE, "Do_EyeVerifyLog");
		
		//... Set the parameters if they exists		
		PropertyInfo prop0 = new PropertyInfo(); 
		prop0.setName("Data"); 
		prop0.setValue(Data);	
		prop0.setType(String.class); 
		rpc.addProperty(prop0);				
		
		PropertyInfo prop1 = new PropertyInfo(); 
		prop1.setName("LogExternal"); 
		// The boxed Boolean is passed directly and declared with the primitive boolean type.
		prop1.setValue(LogExternal);	
		prop1.setType(boolean.class); 
		rpc.addProperty(prop1);							
		
		PropertyInfo prop2 = new PropertyInfo(); 
		prop2.setName("PeriodID"); 
		prop2.setValue(PeriodID);	
		prop2.setType(long.class); 
		rpc.addProperty(prop2);		
		
		PropertyInfo prop3 = new PropertyInfo(); 
		prop3.setName("HHListID"); 
		prop3.setValue(HHListID);	
		prop3.setType(String.class); 
		rpc.addProperty(prop3);		
	
		PropertyInfo prop4 = new PropertyInfo(); 
		prop4.setName("TransNo"); 
		
		if (TransNo.value == null)
		{
			prop4.setValue("");	
			prop4.setType(String.class); 
			rpc.addProperty(prop4);
		}
		else
		{
			prop4.setValue(TransNo.value);	
			prop4.setType(String.class); 
			rpc.addProperty(prop4);
		}
			
		PropertyInfo prop5 = new PropertyInfo(); 
		prop5.setName("StatusVal"); 
		
		if (StatusVal.value == null)
		{
			prop5.setValue("0");	
			prop5.setType(long.class); 
			rpc.addProperty(prop5);
		}
		else
		{
			prop5.setValue(StatusVal.value);	
			prop5.setType(long.class); 
			rpc.addProperty(prop5);
		}
			
		PropertyInfo prop6 = new PropertyInfo(); 
		prop6.setName("StatusStr"); 
		
		if (StatusStr.value == null)
		{
			prop6.setValue("");	
			prop6.setType(String.class); 
			rpc.addProperty(prop6);
		}
		else
		{
			prop6.setValue(StatusStr.value);	
			prop6.setType(String.class); 
			rpc.addProperty(prop6);
		}
				
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);		
		
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);
		
		//... This section will be executed if no errors occur
		try 
        { 			
			//... This will call the web service method
			httpTransport.call(SOAP_ACTION_DO_EyeVerifyLog, envelope);
	
	        SoapObject result = (SoapObject) envelope.bodyIn;
	        // Only these three holders and the first property are taken from the reply.
	        TransNo.value = result.getProperty("TransNo").toString();
			StatusVal.value = Long.parseLong(result.getProperty("StatusVal").toString());
			StatusStr.value = result.getProperty("StatusStr").toString();
            String dummy0 = result.getProperty(0).toString();
            	
	        return Long.parseLong(dummy0);
        } catch (Exception e) 
        { 			
			StatusVal.value = -1045L;
			StatusStr.value = "Failed to establish a connection with the EyeCloud Remote Web Service ("+e.getMessage()+")"; 
				
			//... EyeCloud client failed
			return EyeCloudClient.Function.FAIL;
        }
	}

	///////////////////////////////////////////////////////////////////////////////
	public Long Do_EyeCloudWG2(String HostIp, String PacketWG, Holder<String> ReplyWG, Holder<String> AdditionalInfo, Holder<Double> TotalTime, Holder<Long> StatusVal, Holder<String> Status) 
	{
		// HostIp and PacketWG are sent as given; the five holders get null defaults and are
		// overwritten from the reply. The first element is named "HostIP" with a capital P, and
		// that spelling is what the request carries.
		SoapObject rpc = new SoapObject(WSDL_TARGET_NAMESPACE, "Do_EyeCloudWG2");
		
		PropertyInfo prop0 = new PropertyInfo(); 
		prop0.setName("HostIP"); 
		prop0.setValue(HostIp);
		prop0.setType(String.class); 
		rpc.addProperty(prop0);
				
		PropertyInfo prop1 = new PropertyInfo(); 
		prop1.setName("PacketWG"); 
		prop1.setValue(PacketWG);
		prop1.setType(String.class); 
		rpc.addProperty(prop1);

		PropertyInfo prop2 = new PropertyInfo(); 
		prop2.setName("ReplyWG"); 
		
		if (ReplyWG.value == null)
		{
			prop2.setValue("");	
			prop2.setType(String.class); 
			rpc.addProperty(prop2);
		}
		else
		{
			prop2.setValue(ReplyWG.value);	
			prop2.setType(String.class); 
			rpc.addProperty(prop2);
		}
		
		PropertyInfo prop3 = new PropertyInfo(); 
		prop3.setName("AdditionalInfo"); 
		if (AdditionalInfo.value == null)
		{
			prop3.setValue("");	
			prop3.setType(String.class); 
			rpc.addProperty(prop3);
		}
		else
		{
			prop3.setValue(AdditionalInfo.value);	
			prop3.setType(String.class); 
			rpc.addProperty(prop3);
		}
				
		PropertyInfo prop4 = new PropertyInfo(); 
		prop4.setName("TotalTime"); 
		if (TotalTime.value == null)
		{
			// A null TotalTime is sent as the string "0", declared as double.
			prop4.setValue("0");	
			prop4.setType(double.class); 
			rpc.addProperty(prop4);
		}
		else
		{
			prop4.setValue(TotalTime.value);	
			prop4.setType(double.class); 
			rpc.addProperty(prop4);
		}
				
		PropertyInfo prop5 = new PropertyInfo(); 
		prop5.setName("StatusVal"); 
		if (StatusVal.value == null)
		{
			prop5.setValue("0");	
			prop5.setType(long.class); 
			rpc.addProperty(prop5);
		}
		else
		{
			prop5.setValue(StatusVal.value);	
			prop5.setType(long.class); 
			rpc.addProperty(prop5);
		}
				
		PropertyInfo prop6 = new PropertyInfo(); 
		prop6.setName("Status"); 
		if (Status.value == null)
		{
			prop6.setValue("");	
			prop6.setType(String.class); 
			rpc.addProperty(prop6);
		}
		else
		{
			prop6.setValue(Status.value);	
			prop6.setType(String.class); 
			rpc.addProperty(prop6);
		}
				
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);		
		// Only MarshalDouble is registered for this call; the request carries no byte arrays.
		new MarshalDouble().register(envelope);
				
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);
		
		//... This section will be executed if no errors occur
		try 
        { 			
			//... This will call the web service method
			httpTransport.call(SOAP_ACTION_DO_EYECLOUDWG2, envelope);
	
	        SoapObject result = (SoapObject) envelope.bodyIn;
	        
	        // AdditionalInfo first receives the whole reply text. When that text is non-empty, it
	        // is replaced by the text between the first <fPacket> and the first </fPacket>, or by
	        // "" if either tag is missing. Example: "<x><fPacket>AB</fPacket></x>" becomes "AB".
	        // An exception from that extraction is caught below like any other failure.
	        ReplyWG.value = result.getProperty("ReplyWG").toString();
	        AdditionalInfo.value = result.getProperty("AdditionalInfo").toString();
	        
	        //... If there does exist the additional information
	        if (!AdditionalInfo.value.equals(""))
	        {
	        	//... Get the fPacket value from additional info
	        	AdditionalInfo.value = extractTagValue(AdditionalInfo.value, "fPacket");
	        }
	        
			// TotalTime is parsed from the element text, so non-numeric text throws
			// NumberFormatException and the catch resets it.
			TotalTime.value = Double.parseDouble(result.getProperty("TotalTime").toString());
			StatusVal.value = Long.parseLong(result.getProperty("StatusVal").toString());
			Status.value = result.getProperty("Status").toString();
            String dummy0 = result.getProperty(0).toString();
            
			return Long.parseLong(dummy0);
        } catch (Exception e) 
        { 			
			// Unlike the other methods, this one also resets the timing holder on failure. ReplyWG
			// and AdditionalInfo keep whatever was assigned before the exception.
			TotalTime.value = 0.0;			
			StatusVal.value = -1045L;
			Status.value = "Failed to establish a connection with the EyeCloud Remote Web Service ("+e.getMessage()+")"; 
				
			//... EyeCloud client failed
			return EyeCloudClient.Function.FAIL;
        }
	}

	///////////////////////////////////////////////////////////////////////////////
	public Long GetTime(Holder<Long> DateTime) 
	{
		// Sends an empty request and parses the first reply property as a long into DateTime. The
		// return value is SUCCESS or FAIL, not a code parsed from the server.
		SoapObject rpc = new SoapObject(WSDL_TARGET_NAMESPACE, "GetTime");
		
		new PropertyInfo();
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				
		
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);		
		
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);
				
		//... This section will be executed if no errors occur
		try 
        { 			
			//... This will call the web service method
			httpTransport.call(SOAP_ACTION_GETTIME, envelope);
		
	        SoapObject result = (SoapObject) envelope.bodyIn;	
			
	        
	        // Non-numeric or missing text throws here and is handled by the catch below.
	        DateTime.value = Long.parseLong(result.getProperty(0).toString());
			return EyeCloudClient.Function.SUCCESS;
        } catch (Exception e) 
        { 			
			// DateTime is set on both paths, so after FAIL the caller sees 0L rather than an
			// earlier value.
			DateTime.value = 0L;			
		
			//... EyeCloud client failed
			return EyeCloudClient.Function.FAIL;
        }
	}

	///////////////////////////////////////////////////////////////////////////////
	public Long GetTimeGMT(Holder<String> DateTime) 
	{
		// Works like GetTime but keeps the first property as text without parsing, so any reply
		// with at least one property succeeds. On failure DateTime becomes "".
		SoapObject rpc = new SoapObject(WSDL_TARGET_NAMESPACE, "GetTimeGMT");
		
		new PropertyInfo();
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				
		
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);		
		
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);
				
		//... This section will be executed if no errors occur
		try 
        { 			
			//... This will call the web service method
			httpTransport.call(SOAP_ACTION_GETTIMEGMT, envelope);
		
	        SoapObject result = (SoapObject) envelope.bodyIn;	
			
	        
	        DateTime.value = result.getProperty(0).toString();
			return EyeCloudClient.Function.SUCCESS;
        } catch (Exception e) 
        { 			
			DateTime.value = "";			
		
			//... EyeCloud client failed
			return EyeCloudClient.Function.FAIL;
        }
	}

    ///////////////////////////////////////////////////////////////////////////////
    // Extract tag from XML string
    private String extractTagValue(String XML, String Tag)
    {
    	// The tag is matched literally as "<Tag>", so an opening tag that carries attributes is
    	// not found, and the method returns "".
    	int nStart = XML.indexOf("<"+Tag+">");
    	
    	if (nStart < 0)
    		return "";
    	
    	// The closing tag is searched from the start of the string, not from nStart. If it appears
    	// before the opening tag, the end index is lower than the start index and substring throws
    	// StringIndexOutOfBoundsException; in Do_EyeCloudWG2 the catch turns that into FAIL.
    	int nEnd = XML.indexOf("</"+Tag+">");
    	
    	if (nEnd < 0)
    		return "";
    	
    	// Tag.length()+2 skips "<", the name and ">". Example with
    	// "<a><fPacket>XYZ</fPacket></a>": nStart is 3, the content starts at 3+9=12, nEnd is 15,
    	// and the result is "XYZ". Only the first occurrence of the tag is used.
    	return XML.substring((nStart+(Tag.length()+2)),nEnd);
    
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    /** Implementation of a marshal class for doubles */
	public class MarshalDouble implements Marshal 
	{

	        /**
	         * This is an inner, non-static class, so each method creates it through the enclosing
	         * instance. Reading parses the element text as a double, so empty or non-numeric text
	         * throws NumberFormatException.
	         */
	        @Override
	        public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected) throws IOException, XmlPullParserException 
	        {
	            return Double.parseDouble(parser.nextText());
	        }

	        /**
	         * Writes the value's toString form; for example, 2.5 is written as "2.5".
	         */
	        @Override
	        public void writeInstance(XmlSerializer writer, Object object) throws IOException 
	        {
	            writer.text(object.toString());
	        }

	        @Override
	        public void register(SoapSerializationEnvelope cm) 
	        {
	            // Maps the XSD "double" type to java.lang.Double for this envelope in both
	            // directions. The mapping must be added before the call, which is why each method
	            // registers it right after setting the output object.
	            cm.addMapping(cm.xsd, "double", Double.class, this);
	        }
	}
}
