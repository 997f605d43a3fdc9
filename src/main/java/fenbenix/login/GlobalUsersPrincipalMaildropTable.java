package fenbenix.login;

public class GlobalUsersPrincipalMaildropTable {
}
