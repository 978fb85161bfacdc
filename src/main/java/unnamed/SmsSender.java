package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import ru.calravo.mobile.App;

/**
 * Each constructor starts its own thread, so sending and the result alerts run off the caller's
 * thread.
 */
public final class SmsSender implements Runnable {
    private final String phone;
    private final String text;
    private final String port;

    public SmsSender(final String phone, final String text) {
        this.phone = phone;
        this.text = text;
        this.port = "";
        new Thread(this).start();
    }

    public SmsSender(final String phone, final String port, final String text) {
        this.phone = phone;
        this.text = text;
        this.port = port;
        new Thread(this).start();
    }

    public final void run() {

    	MessageConnection smscon = null;
    	try {
    	    smscon = (MessageConnection)Connector.open(
    	    		"sms://" + phone + (
    	    				port != null && !port.equals("") 
    	    				? ":" + port
    	    			    : (Config.platform == 5 ? ":0" : "")));
    	    TextMessage textmessage = (TextMessage)
    	        smscon.newMessage(MessageConnection.TEXT_MESSAGE);
    	    textmessage.setPayloadText(text);
    	    smscon.send(textmessage);
    	    App.showAlert("Информация", "Сообщение успешно отправлено!");
    	} catch (SecurityException e) {
    		App.showAlert("Информация", "Приложению не разрешена отправка СМС!");
    	} catch (Exception e) {
    		App.showAlert("Информация", "Ошибка при отправке СМС!");
    	} finally {
            // The connection is closed on every path, and a close failure is ignored.
            if (smscon != null) {
                try {
					smscon.close();
				} catch (Exception e) {
				}
            }
        }
    }
}
