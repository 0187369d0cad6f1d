/*
 * Calls the remote SOAP 1.1 service through ksoap2 and holds the addresses of its handler
 * endpoints. invokeOzService names the request after the web method and adds each DataObject as a
 * string parameter. It posts the request with the SOAP action built from the prefix plus the
 * method name and returns the primitive reply as text.
 */
package com.obdavik.service;

import com.obdavik.objectitem.DataObject;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService { 
     
   public final static String URL = "http://www.app-host.example/AppService.asmx"; 
   /**
    * Callers complete this address by appending a vendor id.
    */
   public final static String IMAGE_URL = "http://www.app-host.example/Handler.ashx?requestfor=0&vendorid=";
   public final static String STORE_URL = "http://www.app-host.example/Handler.ashx?requestfor=1&vendorid=";
   public final static String NAMESPACE = "http://tempuri.org/";
   public final static String SOAP_ACTION = "http://tempuri.org/";
        
   public static SoapObject request; 
    
   public static void cancelRequest() {

   }
    
   public static String invokeOzService(ArrayList<DataObject> _arg, String webMethod) { 
    
      SoapObject request = new SoapObject(NAMESPACE, webMethod);      
      // A null list sends the method with no parameters.
      if (_arg != null) {              
         for (DataObject arg : _arg) {                 
            PropertyInfo paramPI = new PropertyInfo();
            paramPI.setName(arg.getName());
            paramPI.setValue(arg.getValue());
            // Every value is declared as a string, whatever its runtime type.
            paramPI.setType(String.class);
            request.addProperty(paramPI);                   
         }    
      }
    
       //Declare the version of the SOAP request
      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
      
      // Makes ksoap2 serialize the request in the form ASMX services expect.
      envelope.dotNet = true;
       
      envelope.setOutputSoapObject(request);
       
      HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
      String response_data = "";
      
      try {
         //this is the actual part that will call the webservice
         androidHttpTransport.call(SOAP_ACTION + webMethod, envelope);
    
         // Get the SoapResult from the envelope body.
         SoapPrimitive response = (SoapPrimitive)envelope.getResponse();         
         // A complex reply fails the cast, and a null reply fails toString; both land in the catch
         // below.
         response_data = response.toString();        
         
      } catch (Exception e) {
         e.printStackTrace();
         // Transport errors, SOAP faults and unexpected reply shapes all return "NONE" instead of
         // throwing.
         response_data = "NONE";
      }

       
      return response_data;
   }
}
