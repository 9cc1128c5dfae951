/*
 * Calls three operations of a SOAP 1.1 web service over HTTP using ksoap2: Confirm, EyeCloud and
 * Ping. Each method builds a request object in the service namespace and adds named parameters. It
 * wraps the request in an envelope, posts it to SOAP_ADDRESS with that operation's action header
 * and reads the reply from bodyIn. Holder arguments carry values both ways: their current contents
 * are sent, then replaced by the reply's fields. When any step throws, the status holders receive
 * an error code and message, and the method returns EyeCloudClient.Function.FAIL, or false for
 * Ping. Each call creates its own transport, so calls share only the address.
 */
package com.belvaria.eyecloudclient;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CallEyeCloudHost {

	/**
	 * Each action header pairs with the operation name given to the matching request object; the
	 * two must agree or the service cannot route the call.
	 */
	public final String SOAP_ACTION_EYECLOUD = "BelvaRia:EyeCloudWSH/EyeCloud";
	public final String SOAP_ACTION_CONFIRM = "BelvaRia:EyeCloudWSH/Confirm";
	public final String SOAP_ACTION_PING = "BelvaRia:EyeCloudWSH/Ping";

	public final String WSDL_TARGET_NAMESPACE = "BelvaRia:EyeCloudWSH";
	/**
	 * The constructor always overwrites this initial value, so the endpoint in use is whatever the
	 * caller passes; each call reads it when it builds a transport.
	 */
	public String SOAP_ADDRESS = "http://203.0.113.45/eyecloudremote/eyecloudremote.asmx";

	public CallEyeCloudHost(String SOAP_ADDRESS) {
		this.SOAP_ADDRESS = SOAP_ADDRESS;
	}
	
	/*
	 * Confirm
	 */
	public Long Confirm(String TransNo, String fAuthorizationNo, String ReferenceNo, String OTP, EyeCloudClient.Holder<Long> StatusVal, EyeCloudClient.Holder<String> StatusStr) { 
		// ksoap2 writes parameters in the order they are added, so the sequence below follows the
		// operation's parameter list.
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, "Confirm");
		
		// Input
		PropertyInfo input1 = new PropertyInfo();
		input1.setName("TransNo");
		input1.setValue(TransNo);
		input1.setType(String.class);
		request.addProperty(input1);
		
		PropertyInfo input2 = new PropertyInfo();
		input2.setName("fAuthorizationNo");
		input2.setValue(fAuthorizationNo);
		input2.setType(String.class);
		request.addProperty(input2);
		
		PropertyInfo input3 = new PropertyInfo();
		input3.setName("ReferenceNo");
		input3.setValue(ReferenceNo);
		input3.setType(String.class);
		request.addProperty(input3);
		
		PropertyInfo input4 = new PropertyInfo();
		input4.setName("OTP");
		input4.setValue(OTP);
		input4.setType(String.class);
		request.addProperty(input4);
		
		// In - Out
		PropertyInfo inputout1 = new PropertyInfo();
		inputout1.setName("StatusVal");
		// A null status is sent as the text "0" while the declared type stays long, so the server
		// receives a numeric-looking value.
		if(StatusVal.value == null) {
			inputout1.setValue("0");
		} else {
			inputout1.setValue(StatusVal.value);
		}
		inputout1.setType(long.class);
		request.addProperty(inputout1);
		
		PropertyInfo inputout2 = new PropertyInfo();
		inputout2.setName("StatusStr");
		if(StatusStr.value == null) {
			inputout2.setValue("");
		} else {
			inputout2.setValue(StatusStr.value);
		}
		inputout2.setType(String.class);
		request.addProperty(inputout2);
		
		//envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// The dotNet flag makes ksoap2 format the request in the style ASP.NET services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);
	    
		try {
			httpTransport.call(SOAP_ACTION_CONFIRM, envelope);
			// Out values are read by name, while the return value is the reply's first property. A
			// missing property or non-numeric text throws here and jumps to the catch, which then
			// overwrites StatusVal even if it was already updated.
			StatusVal.value = Long.parseLong(((SoapObject)envelope.bodyIn).getProperty("StatusVal").toString());
			StatusStr.value = ((SoapObject)envelope.bodyIn).getProperty("StatusStr").toString();
			return Long.parseLong(((SoapObject)envelope.bodyIn).getProperty(0).toString());
		} catch(Exception exception) {
			// Network errors, SOAP faults, failed casts and failed number parses all end up here.
			StatusVal.value = -1011L;
        	StatusStr.value = "Failed to establish a connection with the EyeCloud Host." + " (" + exception.getMessage() + ")";
		}
		
		// Reached only through the catch, because the try block either returns or throws.
		return EyeCloudClient.Function.FAIL;
	}
	
	/*
	 * EyeCloud
	 */
	public Long EyeCloud(String Packet, int ReplyType, EyeCloudClient.Holder<String> Reply, EyeCloudClient.Holder<String>  fPacket, String Language, EyeCloudClient.Holder<Long> StatusVal, EyeCloudClient.Holder<String> StatusStr) { 
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, "EyeCloud");
		
		// Input
		PropertyInfo input1 = new PropertyInfo();
		input1.setName("Packet");
		input1.setValue(Packet);
		input1.setType(String.class);
		request.addProperty(input1);
		
		PropertyInfo input2 = new PropertyInfo();
		input2.setName("ReplyType");
		// ReplyType is the only parameter sent with an int type; the rest are strings or the long
		// status.
		input2.setValue(ReplyType);
		input2.setType(int.class);
		request.addProperty(input2);
		
		// In - Out
		PropertyInfo inputout1 = new PropertyInfo();
		inputout1.setName("Reply");
		if(Reply.value == null) {
			inputout1.setValue("");
		} else {
			inputout1.setValue(Reply.value);
		}
		inputout1.setType(String.class);
		request.addProperty(inputout1);
		
		PropertyInfo inputout2 = new PropertyInfo();
		inputout2.setName("fPacket");
		if(fPacket.value == null) {
			inputout2.setValue("");
		} else {
			inputout2.setValue(fPacket.value);
		}
		inputout2.setType(String.class);
		request.addProperty(inputout2);
		
		// Input
		PropertyInfo input3 = new PropertyInfo();
		// Language sits between the in-out parameters because the service defines its parameters
		// in that order.
		input3.setName("Language");
		input3.setValue(Language);
		input3.setType(String.class);
		request.addProperty(input3);
		
		// In - Out
		PropertyInfo inputout3 = new PropertyInfo();
		inputout3.setName("StatusVal");
		if(StatusVal.value == null) {
			inputout3.setValue("0");
		} else {
			inputout3.setValue(StatusVal.value);
		}
		inputout3.setType(long.class);
		request.addProperty(inputout3);
		
		PropertyInfo inputout4 = new PropertyInfo();
		inputout4.setName("StatusStr");
		if(StatusStr.value == null) {
			inputout4.setValue("");
		} else {
			inputout4.setValue(StatusStr.value);
		}
		inputout4.setType(String.class);
		request.addProperty(inputout4);
		
		//envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);
	    
		try {
			httpTransport.call(SOAP_ACTION_EYECLOUD, envelope);
			// Reply and fPacket are assigned before the status values are parsed. If a later step
			// throws, they keep the new values while the status holders get the error.
			Reply.value = ((SoapObject)envelope.bodyIn).getProperty("Reply").toString();
			fPacket.value = ((SoapObject)envelope.bodyIn).getProperty("fPacket").toString();
			StatusVal.value = Long.parseLong(((SoapObject)envelope.bodyIn).getProperty("StatusVal").toString());
			StatusStr.value = ((SoapObject)envelope.bodyIn).getProperty("StatusStr").toString();
			return Long.parseLong(((SoapObject)envelope.bodyIn).getProperty(0).toString());
		} catch(Exception exception) {
			StatusVal.value = -1011L;
        	StatusStr.value = "Failed to establish a connection with the EyeCloud Host." + " (" + exception.getMessage() + ")";
		}
		
		return EyeCloudClient.Function.FAIL;
	}
	
	/*
	 * Ping
	 */
	public Boolean Ping() { 
		// Ping has no parameters, so the request carries only the operation name.
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, "Ping");
		
		//envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);
	    
		try {
			httpTransport.call(SOAP_ACTION_PING, envelope);
			// parseBoolean returns true only for the text "true" in any letter case; any other
			// reply gives false.
			return Boolean.parseBoolean(((SoapObject)envelope.bodyIn).getProperty(0).toString());
		} 
		catch(Exception exception) 
		{

		}
		
		// Exceptions are swallowed, so an unreachable host gives the same result as a false reply.
		return false;
	}
}
