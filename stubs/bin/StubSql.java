// Helper of the stand-ins bcp, pmcmd and databuild/dimbuild/rundsjob (not a host program itself): runs
// SQL on the H2 database that stands for the host's. Usage, with the H2 jar on the class path:
//   java -cp "<target/lib>/*" StubSql.java <jdbc url> < statements
// Each input line is one statement followed by its parameter values, all separated by tabs.
// Each statement commits on its own, so the lines go in the order the host writes its log. A
// query prints its rows' first column, one line each.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class StubSql {
	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try (Connection conn = DriverManager.getConnection(args[0])) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.isBlank()) continue;
				String[] parts = line.split("\t", -1);
				try (PreparedStatement st = conn.prepareStatement(parts[0])) {
					for (int i = 1; i < parts.length; i++) st.setString(i, parts[i]);
					if (st.execute()) try (ResultSet rs = st.getResultSet()) {
						while (rs.next()) System.out.println(rs.getString(1));
					}
				}
			}
		}
	}
}
