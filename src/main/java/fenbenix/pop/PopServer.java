package fenbenix.pop;

import fenbenix.login.GlobalUsersLoginSpecification;
import fenbenix.login.GlobalUsersPrincipalMaildropTable;
import fenbenix.pop.store.MaildropRepository;

public class PopServer {
	public void setMaildropRepository(MaildropRepository repository) {
	}

	public void setLoginSpecification(GlobalUsersLoginSpecification loginSpecification) {
	}

	public void setPrincipalMaildropTable(GlobalUsersPrincipalMaildropTable table) {
	}

	public void start() {
	}
}
