/*
 * Maps a message constant plus a chosen language to display text, held in one shared instance.
 * setLanguage turns a two-letter code into a private language constant stored on that instance,
 * and each later localString call reads it, so the language set last applies to every caller. Text
 * lives in nested switches: the outer one picks the message, the inner one the language, with
 * English as each inner switch's default branch.
 */
package com.solvefen.lib.propeller;

public class LocalizedString {
	
	// The singleton instance
	private static LocalizedString sInstance;
	
	// The singleton getter
	public static LocalizedString sharedInstance() {
		if (sInstance == null) {
			sInstance = new LocalizedString();
		}
		return sInstance;
	}

	// current lang (default to EN)
	private LocalizedStringLanguageEnum currentLanguage = LocalizedStringLanguageEnum.LSLE_EN;
	
	// private constructor
	private LocalizedString() {}
  		    
	// set a new language
	public void setLanguage(String value) {
		if (value.equals("pt")) {
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_PT;
		} else if (value.equals("fr")) {
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_FR;
		} else if (value.equals("it")){
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_IT;
		} else if (value.equals("de")){
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_DE;
		} else if (value.equals("es")){
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_ES;
		} else if (value.equals("ja")){
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_JA;
		} else if (value.equals("ko")){
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_KO;
		} else if (value.equals("zh")){
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_ZH;
		} else if (value.equals("ru")){
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_RU;
		} else if (value.equals("ar")){
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_AR;
		}
		else {
			this.currentLanguage = LocalizedStringLanguageEnum.LSLE_EN;
		}
	}
	
	// string getter without a prefix
	public String localString(LocalizedStringEnum value) {
		// Passes a null userName, which only the social connect message reads.
		return localString(value, null);
	}
	
	// string getter with an optional prefix (used by the social connect string)
	public String localString(LocalizedStringEnum value, String userName) {
	
		// Stays null when value matches none of the outer cases, so the caller gets null for a
		// message without a case here.
		String localString = null;
		
		// The outer switch selects the message; each case's inner switch selects the language and
		// makes exactly one assignment before breaking out.
		switch(value) {
		  
		case LSE_Connect_Social:

			// The userName prefix is joined before the translated text with " - ", e.g. "Player"
			// in French gives "Player - Connecter pour jouer avec vos amis".
			switch (currentLanguage) {
				case LSLE_PT: localString = userName + " - Conectar, jogar com seus amigos"; break;
				case LSLE_FR: localString = userName + " - Connecter pour jouer avec vos amis"; break;
				case LSLE_IT: localString = userName + " - Connetti i giocare con i tuoi amici"; break;
				case LSLE_DE: localString = userName + " - Verbinden, um mit Ihren Freunden zu spielen"; break;
				case LSLE_ES: localString = userName + " - Conecte y jugar con tus amigos"; break;
				case LSLE_JA: localString = userName + " - 接続して、お友達と遊びます"; break;
				case LSLE_KO: localString = userName + " - 연결하고 친구와 함께 플레이"; break;
				case LSLE_ZH: localString = userName + " - 连接并与你的朋友一起玩"; break;
				case LSLE_RU: localString = userName + " - Подключите и играть со своими друзьями"; break;
				case LSLE_AR: localString = userName + " - ربط للعب أصدقائك"; break;
				default: localString = userName + " - Connect to play your friends"; break;
			}
			break;
		  
		case LSE_Close:

			switch (currentLanguage) {
				case LSLE_PT: localString = "Terminar"; break;
				case LSLE_FR: localString = "Finir"; break;
				case LSLE_IT: localString = "Finire"; break;
				case LSLE_DE: localString = "Fertig"; break;
				case LSLE_ES: localString = "Concluir"; break;
				case LSLE_JA: localString = "竣工"; break;
				case LSLE_KO: localString = "끝내다"; break;
				case LSLE_ZH: localString = "完毕"; break;
				case LSLE_RU: localString = "Конец"; break;
				case LSLE_AR: localString = "قريب"; break;
				default: localString = "Close"; break;
			}
			break;
			
		case LSE_Yes:
			
			switch (currentLanguage) {
				case LSLE_PT: localString = "Sim"; break;
				case LSLE_FR: localString = "Oui"; break;
				case LSLE_ES: localString = "Sí"; break;
				case LSLE_IT: localString = "Sì"; break;
				case LSLE_DE: localString = "Ja"; break;
				case LSLE_JA: localString = "はい"; break;
				case LSLE_KO: localString = "네"; break;
				case LSLE_ZH: localString = "对"; break;
				case LSLE_RU: localString = "Да"; break;
				case LSLE_AR: localString = "نعم فعلا"; break;
				default: localString = "Yes"; break;
			}
			break;
			
		case LSE_No:
			
			// Italian has no case here, so it gets the English default "No".
			switch (currentLanguage) {
				case LSLE_PT: localString = "Não"; break;
				case LSLE_FR: localString = "Non"; break;
				case LSLE_DE: localString = "Nein"; break;
				case LSLE_ES: localString = "No"; break;
				case LSLE_JA: localString = "ノー"; break;
				case LSLE_KO: localString = "아니"; break;
				case LSLE_ZH: localString = "否"; break;
				case LSLE_RU: localString = "Нет"; break;
				case LSLE_AR: localString = "لا"; break;
				default: localString = "No"; break;
			}
			break;
			
		case LSE_Network_Error:
		
			switch (currentLanguage) {
			case LSLE_PT: localString = "Carregando cancellar. Por favor tente de novo mais tarde"; break;
			case LSLE_FR: localString = "Chargement annulé. Veuillez réessayer plus tard"; break;
			case LSLE_IT: localString = "Caricamento annullata. Per favore riprova più tardi"; break;
			case LSLE_DE: localString = "Laden abgebrochen. Bitte versuchen Sie es später noch einmal"; break;
			case LSLE_ES: localString = "Cargando cancelado. Por favor, inténtelo de nuevo más tarde"; break;
			case LSLE_JA: localString = "読み込み中キャンセル. しばらくしてからもう一度お試しください"; break;
			case LSLE_KO: localString = "로드 취소. 나중에 다시 시도 해주십시오"; break;
			case LSLE_ZH: localString = "装载取消. 请稍后再试"; break;
			case LSLE_RU: localString = "Загрузка o\u0442менить. Пожалуйста, повторите попытку позже"; break;
			case LSLE_AR: localString = "استغرق التحميل وقتا طويلا بسبب سوء شبكة. الرجاء معاودة المحاولة في وقت لاحق."; break;
			// The default covers English and any language without its own case above.
			default: localString = "Loading of the multiplayer session took too long due to poor network. Please try again later."; break;
		    }
			break;
		  
		case LSE_Timeout:
			
			// Italian and German have no case here and so receive the English "Timeout".
			switch (currentLanguage) {
				case LSLE_PT: localString = "Tempo limite"; break;
				case LSLE_FR: localString = "Délai de connexion dépassé"; break;
				case LSLE_ES: localString = "Tiempo de espera"; break;
				case LSLE_JA: localString = "タイムアウト"; break;
				case LSLE_KO: localString = "시간 제한"; break;
				case LSLE_ZH: localString = "超时"; break;
				case LSLE_RU: localString = "тайм-аут"; break;
				case LSLE_AR: localString = "نفذ الوقت"; break;
				default: localString = "Timeout"; break;
			}
			break;
		}
				
		return localString;
	}
	
	// helper enum for language support
	private enum LocalizedStringLanguageEnum {
	  /**
	   * One constant per language setLanguage can select; LSLE_EN is both the initial value and
	   * the fallback for unrecognised codes.
	   */
	  LSLE_EN,
	  LSLE_PT,
	  LSLE_FR,
	  LSLE_IT,
	  LSLE_DE,
	  LSLE_ES,
	  LSLE_JA,
	  LSLE_KO,
	  LSLE_ZH,
	  LSLE_RU,
	  LSLE_AR
	}

}
